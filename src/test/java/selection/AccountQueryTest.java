/*
 * Checks the query that an authenticated, account-scoped, filtered provider query sends, by way of
 * a provider that records its calls. The test builds the chain of loaders around a client of that
 * provider, runs one query and closes the result. It then reads what arrived from the provider's
 * static fields. The provider answers with an empty cursor of the requested columns, so no rows
 * are ever read.
 */
package selection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import account.IdentityUriBuilder;
import app.db.selection.EqualsSelection;
import app.query.CursorLoader;
import optionals.Absent;
import projections.SingleColumn;
import provider.query.AccountQuery;
import provider.query.AuthenticatedQuery;
import provider.query.FilterQuery;
import provider.query.ProviderQuery;

/**
 * The query chain the contact sync reads an account's raw contacts with: as sync adapter of the
 * account, limited to the account's rows, sorted by the given column.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountQueryTest
{
    /**
     * Provider that keeps the uri, selection, arguments and sort order of a query in static
     * fields, so the test can read them after the call. Each query overwrites them, so they hold
     * only the latest call.
     */
    public static final class RecordingProvider extends ContentProvider
    {
        static Uri uri;
        static String selection;
        static String[] args;
        static String sortOrder;

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Cursor query(Uri u, String[] projection, String sel, String[] selArgs, String sort)
        {
            uri = u;
            selection = sel;
            args = selArgs;
            sortOrder = sort;
            // An empty cursor with the requested columns lets the caller close it like a real
            // result.
            return new MatrixCursor(projection);
        }

        @Override
        public String getType(Uri u)
        {
            return null;
        }

        @Override
        public Uri insert(Uri u, ContentValues values)
        {
            return null;
        }

        @Override
        public int delete(Uri u, String sel, String[] selArgs)
        {
            return 0;
        }

        @Override
        public int update(Uri u, ContentValues values, String sel, String[] selArgs)
        {
            return 0;
        }
    }


    @Test
    public void queriesTheAccountsRowsAsItsSyncAdapter() throws Exception
    {
        // Registers the provider under the authority the client is acquired for on the next line;
        // without a provider there, no client would be acquired.
        Robolectric.setupContentProvider(RecordingProvider.class, "test.rows");
        ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("test.rows");
        Account account = new Account("me@example.com", "org.example");
        // AuthenticatedQuery wraps AccountQuery, which wraps FilterQuery, which wraps
        // ProviderQuery. The asserts below show what each layer contributes: the uri parameters,
        // the account clause after the given selection, and the filter column as sort order.
        CursorLoader<Object> loader = new AuthenticatedQuery<>(account,
                new AccountQuery<>(account, new FilterQuery<>("sourceid", new ProviderQuery<>(client, Uri.parse("content://test.rows/raw")))));

        // The identity uri builder and the absent sort leave uri and order to the chain. The given
        // selection binds deleted to 0, which arrives as the first argument, "0".
        loader.query(IdentityUriBuilder.IDENTITY, new SingleColumn<>("sourceid"), new EqualsSelection<>("deleted", 0), Absent.<String>absent()).close();

        assertEquals("true", RecordingProvider.uri.getQueryParameter("caller_is_syncadapter"));
        assertEquals("me@example.com", RecordingProvider.uri.getQueryParameter("account_name"));
        assertEquals("org.example", RecordingProvider.uri.getQueryParameter("account_type"));
        // The caller's clause comes first, then the account's nested clause. The arguments follow
        // the same order: 0, name, type.
        assertEquals("( deleted = ? ) and ( ( account_name = ? ) and ( account_type = ? ) )", RecordingProvider.selection);
        assertArrayEquals(new String[] { "0", "me@example.com", "org.example" }, RecordingProvider.args);
        // The sort order is the filter query's column, although the call passed none.
        assertEquals("sourceid", RecordingProvider.sortOrder);
    }
}
