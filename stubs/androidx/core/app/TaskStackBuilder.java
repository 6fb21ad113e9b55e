/*
 * Stand-in for androidx.core.app.TaskStackBuilder, members as the code calls them: hands on to android.app.TaskStackBuilder.
 */
package androidx.core.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class TaskStackBuilder
{
	private final android.app.TaskStackBuilder builder;


	private TaskStackBuilder(Context context)
	{
		builder = android.app.TaskStackBuilder.create(context);
	}


	/**
	 * create, as the code calls it.
	 */
	public static TaskStackBuilder q(Context context)
	{
		return new TaskStackBuilder(context);
	}


	public TaskStackBuilder addParentStack(Class<?> activity)
	{
		builder.addParentStack(activity);
		return this;
	}


	/**
	 * addNextIntent, as the code calls it.
	 */
	public TaskStackBuilder m(Intent intent)
	{
		builder.addNextIntent(intent);
		return this;
	}


	public PendingIntent getPendingIntent(int requestCode, int flags)
	{
		return builder.getPendingIntent(requestCode, flags | PendingIntent.FLAG_IMMUTABLE);
	}
}
