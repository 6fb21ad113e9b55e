package app.sync3;

import android.accounts.Account;
import android.app.Activity;
import android.os.IBinder;

/**
 * A binder for additional calendar operations.
 */
public interface CalendarSyncBinder extends IBinder
{

    /**
     * A listener that is used by {@link CalendarSyncBinder#loadCalendars(Activity, Account, CalendarListener)}.
     */
    public interface CalendarListener
    {
        /**
         * Called once the calendars are loaded.
         * 
         * @param action
         *         The authority of the calendar provider.
         * @param calendarListAdapter
         *         The list adapter for the calendars.
         */
        public void onCalendarsReady(String action, SelectableListAdapter calendarListAdapter);
    }


    /**
     * Load the available calendars and return the listAdapter via the given listener as soon as the calendars are loaded.
     * 
     * @param activity
     *         The current activity.
     * @param account
     *         The account whose calendars to load.
     * @param listener
     *         The {@link CalendarListener} to call once the calendars are ready.
     */
    public void loadCalendars(Activity activity, Account account, CalendarListener listener);


    /**
     * Returns the timeStamp of the last sync of the calendar associated with the given account.
     * 
     * @param account
     *         The account whose calendar to check.
     * @return The timeStamp of the last sync in milliseconds.
     */
    public long getLastSync(Account account);

}
