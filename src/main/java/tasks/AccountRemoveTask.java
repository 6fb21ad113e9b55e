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

        Account target = account;
        // A null account or type falls back to LOCAL_ACCOUNT.
        contactsHelper.remove(target == null || target.type == null ? AccountLister.LOCAL_ACCOUNT : target, false);
        // refresh receives the same account that was removed.
        contactsHelper.refresh(target == null || target.type == null ? AccountLister.LOCAL_ACCOUNT : target);
        contactsHelper.close();
    }

    @Override
    public void run() {
        performRemove();
        super.run();
    }

}
