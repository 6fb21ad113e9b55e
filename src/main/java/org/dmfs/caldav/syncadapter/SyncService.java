package org.dmfs.caldav.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import caldav.sync.CalDavSyncAdapter;

/**
 * Service to handle syncing. It instantiates the sync adapter and returns its IBinder.
 */
public class SyncService extends Service
{
	private static CalDavSyncAdapter syncAdapter = null;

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
		// One adapter per process; the lock keeps concurrent onCreate calls from building two.
		// onBind relies on onCreate having run first.
		synchronized (lock)
		{
			if (syncAdapter == null)
			{
				syncAdapter = new CalDavSyncAdapter(getApplicationContext(), true);
			}
		}

		// on API level < 26 start service SyncTriggerHelperService
		// which registers the screen on receiver for auto sync

		if (Build.VERSION.SDK_INT < 26)
		{
			// Runs on every creation; starting an already running service does not create a second
			// instance.
			startService(new Intent(this, SyncTriggerHelperService.class));
		}

	}

	@Override
	public void onDestroy()
	{

		super.onDestroy();
	}
}
