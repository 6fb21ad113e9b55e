package sync.adapter;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;

/**
 * Sets up the periodic syncs of an account's calendars (or of another authority) with the sync framework.
 */
public final class CalendarAccountHelper
{
	private static final String CALENDAR_AUTHORITY = "com.android.calendar";


	private CalendarAccountHelper()
	{
	}


	/**
	 * Syncs the account's calendars every {@code interval} seconds.
	 */
	public static void addPeriodicSync(Account account, long interval, Bundle extras)
	{
		addPeriodicSyncForAuthority(account, interval, extras, CALENDAR_AUTHORITY);
	}


	public static void addPeriodicSyncForAuthority(Account account, long interval, Bundle extras, String authority)
	{
		ContentResolver.addPeriodicSync(account, authority, extras, interval);
	}


	public static void removePeriodicSync(Account account, Bundle extras)
	{
		removePeriodicSyncForAuthority(account, extras, CALENDAR_AUTHORITY);
	}


	public static void removePeriodicSyncForAuthority(Account account, Bundle extras, String authority)
	{
		ContentResolver.removePeriodicSync(account, authority, extras);
	}


	/**
	 * Asks the sync framework for a calendar sync of the account now.
	 */
	public static void requestSync(Account account, Bundle extras)
	{
		Bundle manual = new Bundle(extras);
		manual.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		ContentResolver.requestSync(account, CALENDAR_AUTHORITY, manual);
	}
}
