/*
 * At boot it starts SyncTriggerHelperService on API levels below 26. Then, for each account of
 * this app's type whose PERIODICSYNC user data parses as true, it sets a repeating alarm that
 * fires AutoSyncBroadcastReceiver. The context and alarm manager are kept in fields so
 * scheduleSync can reach them, and onReceive must set both before calling it.
 */
package org.dmfs.caldav.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import caldav.res.StringRes;

import logging.Logger;

/**
 * Called when the device boots.
 *
 */
public class BootBroadcastReceiver extends BroadcastReceiver
{
	private Context context;
	private AlarmManager alarmManager;

	private void scheduleSync(Account account, long intervall)

	{
		Intent intent = new Intent(context, AutoSyncBroadcastReceiver.class);

		// Every call builds the same PendingIntent (same target, request code 0). So cancel
		// removes the alarm set for any earlier account, and the last scheduled interval is the
		// one that stays.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

		alarmManager.cancel(alarmIntent);
		// The first trigger is the current elapsed time, so it fires right away, and the alarm
		// wakes the device. The interval is in milliseconds.
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), intervall, alarmIntent);

	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.context = context;

		// on API level < 26 start service SyncTriggerHelperService
		// which registers the screen on receiver for auto sync
		if (Build.VERSION.SDK_INT < 26)
		{
			context.startService(new Intent(context, SyncTriggerHelperService.class));
		}

		alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);

		AccountManager accoutManager = AccountManager.get(this.context);
		String accountType = context.getString(StringRes.accountType);

		Account[] accounts = accoutManager.getAccountsByType(accountType);

		for (Account account : accounts)
		{

			// parseBoolean returns false for null, so accounts without PERIODICSYNC data are
			// skipped.
			if (Boolean.parseBoolean(accoutManager.getUserData(account, "PERIODICSYNC")))
			{
				Logger.info("org.dmfs.caldav.syncadapter.BootBroadcastReceiver", "enable auto sync for " + account.name);
				// If SYNCINTERVAL is missing or is not a decimal long, Long.valueOf throws
				// NumberFormatException.
				scheduleSync(account, Long.valueOf(accoutManager.getUserData(account, "SYNCINTERVAL")));
			}
		}

	}

}
