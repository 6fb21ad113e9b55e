/*
 * Handles the alarm that BootBroadcastReceiver schedules. For every account of this app's account
 * type, it may request a calendar sync tagged with a REQUESTAUTOSYNC extra.
 */
package org.dmfs.caldav.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import caldav.res.StringRes;

import logging.Logger;

/**
 * Requests a sync of all accounts with automatic sync enabled and no periodic syncs when the auto sync broadcast is received.
 *
 */
public class AutoSyncBroadcastReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String TAG = "org.dmfs.caldav.syncadapter.AutoSyncBroadcastReceiver";

		Logger.info(TAG, "received AutoSyncBroadCast");
		AccountManager accoutManager = AccountManager.get(context);
		String accountType = context.getString(StringRes.accountType);
		Account[] accounts = accoutManager.getAccountsByType(accountType);

		// A single bundle is reused for every request in the loop, and it carries only the
		// REQUESTAUTOSYNC flag.
		Bundle bundle = new Bundle();
		bundle.putBoolean("REQUESTAUTOSYNC", true);

		for (Account account : accounts)
		{
			if (ContentResolver.getSyncAutomatically(account, "com.android.calendar"))
			{
				// Accounts that already have any periodic sync for the calendar authority are left
				// to that schedule. Only accounts with none get a request here.
				if (ContentResolver.getPeriodicSyncs(account, "com.android.calendar").size() == 0)
				{

					Logger.info(TAG, "auto-syncing " + account.name);
					ContentResolver.requestSync(account, "com.android.calendar", bundle);
				}
			}
		}
	}

}
