/*
 * Syncs calendars through a ContactsHelper that is opened for the call and closed after it, then
 * lets BaseTask.run notify the listener.
 */
package tasks;

import android.content.Context;

import helper.ContactsHelper;

public class CalendarSyncTask extends BaseTask {

    Context context;

    public CalendarSyncTask(Context context) {
        this.context = context;
    }

    private void performCalendarSync() {
        ContactsHelper contactsHelper = new ContactsHelper(context);
        contactsHelper.open();
        contactsHelper.syncCalendars();
        contactsHelper.close();
    }

    @Override
    public void run() {
        performCalendarSync();
        super.run();
    }

}
