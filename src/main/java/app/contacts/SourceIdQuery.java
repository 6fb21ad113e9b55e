/*
 * Lists the source ids of an account's raw contacts as strings for ContactSourcesProcedure to
 * store. The constructor stacks account, authentication and sourceid filter wrappers on the
 * loader, orders rows by sourceid, maps each row through sourceIdOf and caches the result.
 */
package app.contacts;

import android.accounts.Account;
import android.provider.ContactsContract;

import app.cache.QueryCache;
import app.db.selection.OrSelection;
import app.db.sort.SortKey;
import app.iterables.Transform;
import provider.query.AccountQuery;
import provider.query.AuthenticatedQuery;
import provider.query.FilterQuery;
import app.query.SimpleQuery;
import app.query.ordering.OrderedQuery;
import app.query.CursorLoader;
import app.query.Row;
import optional.OptionalValue;

public final class SourceIdQuery extends SimpleQuery<String>
{

    /**
     * Protected in a final class, so only code in this package can build it.
     */
    protected SourceIdQuery(final CursorLoader<ContactsContract.RawContacts> loader, final Account account)
    {
        super(new QueryCache<>(new Transform<Row, String>(row -> sourceIdOf(row),
                new OrderedQuery<>(new AccountQuery<>(account, new FilterQuery<>("sourceid", new AuthenticatedQuery<>(account, loader))),
                new SortKey<>("sourceid"), new OrSelection<>()))));
    }


    private static String asSourceId(final String value)
    {
        return value;
    }


    private static OptionalValue<String> sourceIdOf(final Row row)
    {
        // Reads a row's sourceid column as an optional value; asSourceId passes the string through
        // unchanged.
        return row.values().read("sourceid", value -> asSourceId(value));
    }
}
