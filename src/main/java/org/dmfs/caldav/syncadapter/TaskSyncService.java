package org.dmfs.caldav.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import caldav.sync.TaskSyncAdapter;

/**
 * Service to handle task syncing. It instantiates the sync adapter and returns its IBinder.
 */
public class TaskSyncService extends Service
{
	private static TaskSyncAdapter syncAdapter = null;

	private static final Object lock = new Object();

	@Override
	public IBinder onBind(Intent intent)
	{
		IBinder ret = null;
		ret = syncAdapter.getSyncAdapterBinder();
		return ret;
	}

	@Override
	public void onCreate()
	{
		// One adapter per process, shared by all instances; the lock stops two concurrent
		// creations. onBind depends on onCreate having run.
		synchronized (lock)
		{
			if (syncAdapter == null)
			{
				syncAdapter = new TaskSyncAdapter(getApplicationContext(), true);
			}
		}
	}
}
