/*
 * Runs a removal for one account through a ContactsHelper, then a refresh of the same account,
 * between opening and closing the helper. run then lets BaseTask notify the listener.
 */
package tasks;

import android.accounts.Account;
import android.content.Context;

import contacts.copy.AccountLister;

import helper.ContactsHelper;

public class AccountRemoveTask extends BaseTask {

    Context context;
    private Account account;

    public AccountRemoveTask(Context context, Account account) {
        this.context = context;
        this.account = account;
    }

    private void performRemove() {
        ContactsHelper contactsHelper = new ContactsHelper(context);
        contactsHelper.open();

        // A null account or type falls back to LOCAL_ACCOUNT, for the remove and the refresh alike.
        Account target = account == null || account.type == null ? AccountLister.LOCAL_ACCOUNT : account;
        contactsHelper.remove(target, false);
        contactsHelper.refresh(target);
        contactsHelper.close();
    }

    @Override
    public void run() {
        performRemove();
        // The listener hears of completion only after the removal has finished on this thread.
        super.run();
    }

}
