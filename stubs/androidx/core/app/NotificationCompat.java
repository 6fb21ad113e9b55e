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


		/**
		 * setOngoing, as the code calls it.
		 */
		public Builder q(boolean ongoing)
		{
			builder.setOngoing(ongoing);
			return this;
		}


		/**
		 * setAutoCancel, as the code calls it.
		 */
		public Builder e(boolean autoCancel)
		{
			return setAutoCancel(autoCancel);
		}


		/**
		 * setContentTitle, as the code calls it.
		 */
		public Builder k(CharSequence title)
		{
			return setContentTitle(title);
		}


		/**
		 * setSmallIcon, as the code calls it.
		 */
		public Builder u(int icon)
		{
			return setSmallIcon(icon);
		}


		/**
		 * setTicker, as the code calls it.
		 */
		public Builder z(CharSequence ticker)
		{
			return setTicker(ticker);
		}


		/**
		 * setContentIntent, as the code calls it.
		 */
		public Builder i(PendingIntent intent)
		{
			return setContentIntent(intent);
		}


		/**
		 * setContentText, as the code calls it.
		 */
		public Builder j(CharSequence text)
		{
			return setContentText(text);
		}


		public Builder setProgress(int max, int progress, boolean indeterminate)
		{
			builder.setProgress(max, progress, indeterminate);
			return this;
		}


		/**
		 * build, as the code calls it.
		 */
		public Notification b()
		{
			return build();
		}


		public Notification build()
		{
			return builder.build();
		}
	}
}
