// Stands in for androidx.localbroadcastmanager.content.LocalBroadcastManager (AndroidX, served only as an AAR), members as
// the code calls them; hands on to the process-local broadcaster in stubs/broadcast.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import broadcast.LocalBroadcaster;

public final class LocalBroadcastManager
{
	private final LocalBroadcaster broadcaster;


	private LocalBroadcastManager(LocalBroadcaster broadcaster)
	{
		this.broadcaster = broadcaster;
	}


	public static LocalBroadcastManager getInstance(Context context)
	{
		return new LocalBroadcastManager(LocalBroadcaster.getInstance(context));
	}


	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		broadcaster.register(receiver, filter);
	}


	public void unregisterReceiver(BroadcastReceiver receiver)
	{
		broadcaster.unregister(receiver);
	}


	public boolean sendBroadcast(Intent intent)
	{
		return broadcaster.send(intent);
	}


	/**
	 * sendBroadcast, as other callers name it.
	 */
	public boolean d(Intent intent)
	{
		return sendBroadcast(intent);
	}
}
