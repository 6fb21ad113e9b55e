package app.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.provider.ContactsContract;

/**
 * Sync state of an account, stored in the sync state table of the contacts provider.
 */
public final class AccountSyncState extends SyncStateBase {

    public AccountSyncState(ContentResolver resolver, Account account) {
        // Marks the caller as a sync adapter and limits the sync state rows to this account's type
        // and name.
        super(resolver, account, ContactsContract.SyncState.CONTENT_URI.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true")
                .appendQueryParameter("account_type", account.type)
                .appendQueryParameter("account_name", account.name).build());
    }


}
