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
	 * Syncs the account's calendars every {@code interval} milliseconds (the unit of the SYNCINTERVAL user data).
	 */
	public static void addPeriodicSync(Account account, long interval, Bundle extras)
	{
		addPeriodicSyncForAuthority(account, interval, extras, CALENDAR_AUTHORITY);
	}


	public static void addPeriodicSyncForAuthority(Account account, long interval, Bundle extras, String authority)
	{
		// the sync framework counts in seconds
		ContentResolver.addPeriodicSync(account, authority, extras, interval / 1000);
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
	 * Replaces the account's periodic calendar sync with these extras by one every {@code interval} milliseconds.
	 */
	public static void setSyncInterval(Account account, long interval, Bundle extras)
	{
		setSyncIntervalForAuthority(account, interval, extras, CALENDAR_AUTHORITY);
	}


	public static void setSyncIntervalForAuthority(Account account, long interval, Bundle extras, String authority)
	{
		removePeriodicSyncForAuthority(account, extras, authority);
		addPeriodicSyncForAuthority(account, interval, extras, authority);
	}


	/**
	 * Sets up the account's periodic calendar sync every {@code interval} milliseconds.
	 */
	public static void setupPeriodicSync(Account account, long interval, Bundle extras)
	{
		setSyncInterval(account, interval, extras);
	}


	/**
	 * Asks the sync framework for a calendar sync of the account now.
	 */
	public static void requestSync(Account account, Bundle extras)
	{
		requestSyncForAuthority(account, extras, CALENDAR_AUTHORITY);
	}


	public static void requestSyncForAuthority(Account account, Bundle extras, String authority)
	{
		Bundle manual = new Bundle(extras);
		manual.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		ContentResolver.requestSync(account, authority, manual);
	}
}
