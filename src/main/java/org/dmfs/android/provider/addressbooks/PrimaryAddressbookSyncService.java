/*
 * Wraps the shared adapter of AddressbookSyncService in an adapter that checks the address book
 * provider before each sync. If no address book has is_primary equal to 1 and none has the synced
 * account's type, it disables this service component instead of syncing. Otherwise the sync is
 * handed on unchanged. The primary check acquires and releases its own provider client by the
 * authority string, while the type check uses the client the sync framework passes in.
 */
package org.dmfs.android.provider.addressbooks;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

import com.taltevel.smoothsetup.utils.ElementCount;

import common.EqualTo;
import provider.cursor.CountQuery;
import iterable.Filtered;
import predicate.ValueMatches;
import projection.ColumnProjection;
import provider.query.ProviderQuery;
import app.query.Row;
import rows.QueryRows;
import app.db.selection.EqualsSelection;
import app.db.selection.OrSelection;
import strings.AppStrings;
import table.ClientTable;

/**
 * An {@link AddressbookSyncService} that disables itself if there is neither a primary addressbook nor an addressbook of the synced account type.
 */
public class PrimaryAddressbookSyncService extends AddressbookSyncService
{
    @Override
    public IBinder onBind(Intent intent)
    {
        // A new wrapper is built on each bind around the static adapter that the superclass
        // onCreate creates, which runs before onBind.
        return new PrimaryCheckingSyncAdapter(this, super.getSyncAdapter()).getSyncAdapterBinder();
    }


    private final static class PrimaryCheckingSyncAdapter extends AbstractThreadedSyncAdapter
    {
        final private AbstractThreadedSyncAdapter delegate;


        public PrimaryCheckingSyncAdapter(Context context, AbstractThreadedSyncAdapter delegate)
        {
            // autoInitialize is false; the wrapper itself only decides whether to forward the
            // sync.
            super(context, false);
            this.delegate = delegate;
        }


        private boolean hasPrimaryAddressbook()
        {
            String authority = getContext().getString(AppStrings.addressbook_authority);
            ContentProviderClient client = getContext().getContentResolver().acquireContentProviderClient(authority);

            try
            {
                // Queries the is_primary column of every address book, keeps the rows whose parsed
                // value equals 1, and counts them; any match counts as a primary address book.
                return new ElementCount(new Filtered<>(
                        new ValueMatches<>(PrimaryCheckingSyncAdapter::parseIsPrimary, new EqualTo(1)),
                        new QueryRows<>(
                                new ProviderQuery<>(
                                        client,
                                        AddressBookUris.AddressBooksUri.addressbooksUri(authority)),
                                new ColumnProjection<>("is_primary"),
                                new OrSelection<>())).iterator()).intValue() > 0;
            }
            finally
            {
                // Released in finally, so the client is freed even when the query throws.
                client.release();
            }
        }


        private boolean hasAddressbookOfType(ContentProviderClient client, String type)
        {
            // Counts the rows whose account_type equals the given type, using the framework's
            // client.
            return new CountQuery<>(new ClientTable(client), new EqualsSelection<>("account_type", type)).value().intValue() > 0;
        }


        private static Object parseIsPrimary(Row row)
        {
            // The column is read as text and parsed with Integer.parseInt before it is compared
            // with 1.
            return row.values().read("is_primary", Integer::parseInt).value();
        }


        @Override
        public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
        {
            // Because of &&, the type query only runs when there is no primary address book. When
            // the service is disabled, DONT_KILL_APP keeps the process running, and this sync run
            // does nothing more.
            if (!hasPrimaryAddressbook() && !hasAddressbookOfType(provider, account.type))
            {
                // disable ourself
                getContext().getPackageManager()
                        .setComponentEnabledSetting(new ComponentName(getContext(), PrimaryAddressbookSyncService.class),
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
            else
            {
                // forward to actual addressbook adapter
                delegate.onPerformSync(account, extras, authority, provider, syncResult);
            }
        }
    }
}
