/*
 * Gives the sync framework the binder of one TaskSyncAdapter that all instances of this service
 * share. The adapter is created under a lock on the first onCreate. Its static fields hide the
 * parent's adapter and lock.
 */
package org.dmfs.caldav.syncadapter;

import android.content.Intent;
import android.os.IBinder;

import caldav.sync.TaskSyncAdapter;

public class MirakelSyncService extends TaskSyncService
{
	private static TaskSyncAdapter mirakelSyncAdapter = null;

	private static final Object mirakelLock = new Object();

	@Override
	public IBinder onBind(Intent intent)
	{
		IBinder ret = null;
		// This depends on onCreate having already set the adapter, which the service lifecycle
		// does before onBind.
		ret = mirakelSyncAdapter.getSyncAdapterBinder();
		return ret;
	}

	@Override
	public void onCreate()
	{
		synchronized (mirakelLock)
		{
			if (mirakelSyncAdapter == null)
			{
				mirakelSyncAdapter = new TaskSyncAdapter(getApplicationContext(), true);
			}
		}
	}

}
