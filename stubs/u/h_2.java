// Stands in for androidx.core.app.NotificationCompat (shortened u.h_2; its Builder is d_2), members as the code calls
// them. Hands on to android.app.Notification.Builder.
package u;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;


public class h_2
{
	public static class d_2
	{
		private final Notification.Builder builder;


		public d_2(Context context, String channelId)
		{
			builder = new Notification.Builder(context, channelId);
		}


		/** setAutoCancel */
		public d_2 e(boolean autoCancel)
		{
			builder.setAutoCancel(autoCancel);
			return this;
		}


		/** setContentText */
		public d_2 z(CharSequence text)
		{
			builder.setContentText(text);
			return this;
		}


		/** setWhen */
		public d_2 A(long when)
		{
			builder.setWhen(when);
			return this;
		}


		/** setSmallIcon */
		public d_2 u(int icon)
		{
			builder.setSmallIcon(icon);
			return this;
		}


		/** setContentIntent */
		public d_2 i(PendingIntent intent)
		{
			builder.setContentIntent(intent);
			return this;
		}


		/** setContentTitle */
		public d_2 k(CharSequence title)
		{
			builder.setContentTitle(title);
			return this;
		}


		/** setSubText */
		public d_2 j(CharSequence subText)
		{
			builder.setSubText(subText);
			return this;
		}


		/** build */
		public Notification b()
		{
			return builder.build();
		}
	}
}
