/*
 * Runs a sync through ContactsHelper with the given accounts and flags and, for non-manual runs,
 * then refreshes the target account. BaseTask.run notifies the listener afterwards.
 */
package tasks;

import android.accounts.Account;
import android.content.Context;

import contacts.copy.AccountLister;

import helper.ContactsHelper;

public class AccountSyncTask extends BaseTask {

    Context context;
    boolean force, resync, upload, manual;
    Account[] accounts;
    Account account;

    public AccountSyncTask(Context context, Account[] accounts, Account account, boolean upload, boolean manual, boolean force, boolean resync) {
        this.context = context;
        this.accounts = accounts;
        this.account = account;
        this.upload = upload;
        this.manual = manual;
        this.force = force;
        this.resync = resync;
        // A missing account or account type is replaced by LOCAL_ACCOUNT here, so performSync
        // always has a target.
        if( account == null || account.type == null ) {
            this.account = AccountLister.LOCAL_ACCOUNT;
        }
    }

    private void performSync() {
        ContactsHelper contactsHelper = new ContactsHelper(context);
        // The helper is opened before sync and refresh and closed only after both.
        contactsHelper.open();

        contactsHelper.sync(accounts, account, upload, manual, force, resync);

        if (!manual) {
            contactsHelper.refresh(account);
        }
        contactsHelper.close();
    }

    @Override
    public void run() {
        performSync();
        super.run();
    }

}
