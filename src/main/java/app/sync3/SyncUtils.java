package app.sync3;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility functions related to syncing.
 */
public class SyncUtils 
{

    /**
     * Find all sync authorities that handle the given account.
     * 
     * @param account
     *         The {@link Account} to find the authorities for.
     * @param syncEnabledOnly
     *         Whether only those authorities that have sync enabled should be returned.
     * @param userVisibleOnly
     *         Whether only those authorities that are visible to the user should be returned.
     * @return A list of authorities that are able to handle the given account, the list may be empty.
     */
    public static List<String> getSyncAuthorities(Account account, boolean syncEnabledOnly, boolean userVisibleOnly)
    {
        // Authorities are kept in the order the sync adapter types are listed. The contains check
        // below keeps each one at most once, even when several adapters declare it.
        List<String> authorities = new ArrayList<String>();
        for (SyncAdapterType syncAdapterType : ContentResolver.getSyncAdapterTypes())
        {
            String authority = syncAdapterType.authority;
            // An authority qualifies only if its adapter serves this account type and the account
            // is syncable for it. getIsSyncable must be above 0, which drops both unknown and not
            // syncable. Each flag adds a filter only when it is true.
            if (account.type.equals(syncAdapterType.accountType) && (!userVisibleOnly || syncAdapterType.isUserVisible())
                    && ContentResolver.getIsSyncable(account, authority) > 0 && !authorities.contains(authority)
                    && (!syncEnabledOnly || ContentResolver.getSyncAutomatically(account, authority)))
            {
                authorities.add(authority);
            }
        }
        return authorities;
    }


    /**
     * Query a human readable name of a provider.
     * 
     * @param context
     *         A {@link Context}.
     * @param authority
     *         The authority of the provider.
     * @return The human readable name or <code>null</code> if there is no suitable name.
     */
    public static String getProviderLabel(Context context, String authority)
    {
        PackageManager pm = context.getPackageManager();
        ProviderInfo providerInfo = pm.resolveContentProvider(authority, 0);
        if (providerInfo == null)
        {
            return null;
        }
        CharSequence name = providerInfo.loadLabel(pm);
        // An empty label is reported as null, the same as a missing one.
        return (name == null || name.length() == 0) ? null : name.toString();
    }

}
