/*
 * Requests calendar syncs when the screen turns on. onReceive reacts only to ACTION_SCREEN_ON and
 * starts a DisplaySyncThread unless one is already running or the last finished run was under five
 * minutes ago. syncThread and lastSyncTime are the state shared between the receiver and that
 * thread. The thread waits for a connected network, then requests a sync of the
 * "com.android.calendar" authority for each matching account of this app's account type.
 */
package org.dmfs.caldav.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import caldav.res.StringRes;

import logging.Logger;

public class OnDisplayReceiver extends BroadcastReceiver
{
	class DisplaySyncThread extends Thread
	{
		private final Context context;

		public DisplaySyncThread(Context context)
		{
			this.context = context;
		}

		@Override
		public void run()
		{
			// wait for network to be established
			int count = 0;
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info;
			while (true)
			{
				info = cm.getActiveNetworkInfo();
				if (info == null || !info.isAvailable() || !info.isConnected())
				{
					count++;
					// count grows by one per failed check, with a one-second sleep after each of
					// the first 30. The 31st failed check, about 30 seconds in, gives up. This
					// path leaves lastSyncTime unchanged, so the next screen-on may try again at
					// once.
					if (count > 30)
					{
						// still no network - exit (timeout is 30 seconds)
						Logger.info("org.dmfs.caldav.lib.OnDisplayReceiver", "network not ready after 30 seconds - not syncing");
						synchronized (OnDisplayReceiver.this)
						{
							syncThread = null;
						}
						return;
					}
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
					}
				}
				else
				{
					break;
				}
			}
			// wait some milliseconds
			try
			{
				Thread.sleep(333);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			AccountManager accountManager = AccountManager.get(context);
			Account[] accounts = accountManager.getAccountsByType(context.getString(StringRes.account_type));
			Bundle forceSyncDataServices = new Bundle();
			forceSyncDataServices.putBoolean("REQUESTAUTOSYNC", true);
			for (Account acc : accounts)
			{
				// Only accounts with automatic calendar sync on and user data sync_on_display_on
				// equal to "true" get a request. Each request carries the REQUESTAUTOSYNC=true
				// extra.
				if (ContentResolver.getSyncAutomatically(acc, "com.android.calendar"))
				{
					if (Boolean.parseBoolean(accountManager.getUserData(acc, "sync_on_display_on")))
					{
						Logger.info("org.dmfs.caldav.lib.OnDisplayReceiver", "auto-syncing " + acc.name);
						ContentResolver.requestSync(acc, "com.android.calendar", forceSyncDataServices);
					}
				}
			}
			// Recorded only after a network was found and requests were made, which starts the
			// five-minute pause checked in onReceive.
			lastSyncTime = System.currentTimeMillis();
			synchronized (OnDisplayReceiver.this)
			{
				// Clearing syncThread under the receiver's lock lets the next screen-on start a
				// new thread.
				syncThread = null;
			}
		}
	};

	/**
	 * Starting at 0 lets the first screen-on pass the five-minute check, since the current time is
	 * far larger.
	 */
	private long lastSyncTime = 0;
	private Thread syncThread = null;

	public OnDisplayReceiver(Context context)
	{
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_SCREEN_ON))
		{
			synchronized (this)
			{
				// The check and the assignment sit in one synchronized block, so two quick
				// broadcasts cannot both see null and each create a thread.
				if (syncThread != null)
				{
					Logger.debug("org.dmfs.caldav.lib.OnDisplayReceiver", "OnDisplayReceiver thread already running");
					return;
				}

				// 5 * 60 * 1000 = 300000 ms. A screen-on 4 minutes after the last run is ignored,
				// while one after 6 minutes starts a thread.
				if (System.currentTimeMillis() - lastSyncTime < 5 * 60 * 1000)
				{
					return;
				}

				syncThread = new DisplaySyncThread(context);
			}

			syncThread.start();
		}
	}
}
