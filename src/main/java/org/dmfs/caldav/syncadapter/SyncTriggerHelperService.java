/*
 * A sticky started service that keeps an OnDisplayReceiver registered for screen-on broadcasts
 * while it lives. It registers the receiver in onCreate and unregisters it in onDestroy. It does
 * not support binding.
 */
package org.dmfs.caldav.syncadapter;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import org.dmfs.bugNotifications.BugNotification;
import org.dmfs.caldav.lib.OnDisplayReceiver;

public class SyncTriggerHelperService extends Service
{
	private Context context;
	private BroadcastReceiver screenReceiver;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		context = getApplicationContext();
		try
		{
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			screenReceiver = new OnDisplayReceiver(this);
			registerReceiver(screenReceiver, filter);
		}
		catch (Exception e)
		{
			// A registration failure is shown as a bug notification rather than crashing the
			// service.
			new BugNotification.Builder(context, e).show();
		}

	}

	@Override
	public void onDestroy()
	{
		try
		{
			// If registration failed, screenReceiver may be null or not registered. The resulting
			// exception is also reported as a bug notification.
			unregisterReceiver(screenReceiver);
		}
		catch (Exception e)
		{
			new BugNotification.Builder(context, e).show();

		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_STICKY has the system recreate the service after it is killed, so onCreate
		// registers the receiver again.
		return START_STICKY;
	}

}
