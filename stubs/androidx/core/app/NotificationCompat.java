/*
 * Stand-in for androidx.core.app.NotificationCompat: its Builder, with the members the code calls, hands on to android.app.Notification.Builder.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat
{
	public static class Builder
	{
		private final Notification.Builder builder;


		public Builder(Context context, String channelId)
		{
			builder = new Notification.Builder(context, channelId);
		}


		public Builder setAutoCancel(boolean autoCancel)
		{
			builder.setAutoCancel(autoCancel);
			return this;
		}


		public Builder setTicker(CharSequence ticker)
		{
			builder.setTicker(ticker);
			return this;
		}


		public Builder setContentIntent(PendingIntent intent)
		{
			builder.setContentIntent(intent);
			return this;
		}


		public Builder setSmallIcon(int icon)
		{
			builder.setSmallIcon(icon);
			return this;
		}


		public Builder setContentTitle(CharSequence title)
		{
			builder.setContentTitle(title);
			return this;
		}


		public Builder setContentText(CharSequence text)
		{
			builder.setContentText(text);
			return this;
		}


		public Notification build()
		{
			return builder.build();
		}
	}
}
