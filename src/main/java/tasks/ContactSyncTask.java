/*
 * Syncs contacts through a ContactsHelper that is opened for the call and closed after it, then
 * lets BaseTask.run notify the listener.
 */
package tasks;

import android.content.Context;

import helper.ContactsHelper;

public class ContactSyncTask extends BaseTask {

    Context context;

    public ContactSyncTask(Context context) {
        this.context = context;
    }

    private void performContactSync() {
        ContactsHelper contactsHelper = new ContactsHelper(context);
        contactsHelper.open();
        contactsHelper.syncContacts();
        contactsHelper.close();
    }

    @Override
    public void run() {
        performContactSync();
        super.run();
    }

}
