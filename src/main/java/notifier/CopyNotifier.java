/*
 * Reports the copy service's state as local broadcasts inside the app: waiting, progress counts
 * and completion, each under its own action string.
 */
package notifier;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Tells the copy progress screen what the copy service is doing, by local broadcasts.
 */
public class CopyNotifier
{
	private final LocalBroadcastManager broadcastManager;


	public CopyNotifier(Context context)
	{
		broadcastManager = LocalBroadcastManager.getInstance(context);
	}


	public void notifyWaiting()
	{
		broadcastManager.sendBroadcast(new Intent("contact_copy_waiting_broadcast"));
	}


	/**
	 * total goes out as the "pending_contacts" extra and copied as "copied_contacts"; receivers
	 * must read these keys.
	 */
	public void notifyProgress(int total, int copied)
	{
		broadcastManager.sendBroadcast(
			new Intent("contact_copy_progress_broadcast").putExtra("pending_contacts", total).putExtra("copied_contacts", copied));
	}


	public void notifyComplete()
	{
		broadcastManager.sendBroadcast(new Intent("contact_copy_complete"));
	}
}
