package org.dmfs.android.contactutils.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;


/**
 * Hands the sync adapter's "sync complete" broadcast (extras account and authority) on to the {@link CopyWorkerService}, which waits for
 * it as the local broadcast "account_synced" before it copies into an account that is synced first.
 */
public class SyncCompleteReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent synced = new Intent("account_synced");
		synced.putExtras(intent);
		LocalBroadcastManager.getInstance(context).sendBroadcast(synced);
	}
}
