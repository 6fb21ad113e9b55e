/*
 * Wraps the system NotificationManager. On API 26 and up, notify first creates the channel a
 * notification names if that channel is absent, using its id as the name and default importance.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;


/**
 * Posts notifications, creating the channel a notification names if it doesn't exist yet.
 */
public final class NotificationHelper
{
	private final NotificationManager mManager;


	private NotificationHelper(Context context)
	{
		mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}


	public static NotificationHelper from(Context context)
	{
		return new NotificationHelper(context);
	}


	public void notify(int id, Notification notification)
	{
		// Below API 26 there are no channels, so the notification is posted directly.
		if (Build.VERSION.SDK_INT >= 26)
		{
			String channel = notification.getChannelId();
			// A notification without a channel id skips creation, and an existing channel is left
			// as it is.
			if (channel != null && mManager.getNotificationChannel(channel) == null)
			{
				mManager.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
			}
		}
		mManager.notify(id, notification);
	}
}
