// Stands in for androidx.localbroadcastmanager.content.LocalBroadcastManager (AndroidX, served only as an AAR), members
// as the code calls them: delivers intents to receivers registered in this process, on the main thread, matching them
// with android.content.IntentFilter.
package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;


public final class LocalBroadcaster
{
	private static LocalBroadcaster sInstance;

	private final Context mContext;
	private final Handler mHandler;
	private final List<Registration> mRegistrations = new ArrayList<>();


	private static final class Registration
	{
		final BroadcastReceiver receiver;
		final IntentFilter filter;


		Registration(BroadcastReceiver receiver, IntentFilter filter)
		{
			this.receiver = receiver;
			this.filter = filter;
		}
	}


	private LocalBroadcaster(Context context)
	{
		mContext = context;
		mHandler = new Handler(Looper.getMainLooper());
	}


	public static synchronized LocalBroadcaster getInstance(Context context)
	{
		if (sInstance == null)
		{
			// Unlike AndroidX LocalBroadcastManager, this falls back to the given context when
			// there is no application context.
			sInstance = new LocalBroadcaster(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return sInstance;
	}


	public void register(BroadcastReceiver receiver, IntentFilter filter)
	{
		synchronized (mRegistrations)
		{
			mRegistrations.add(new Registration(receiver, filter));
		}
	}


	public void unregister(BroadcastReceiver receiver)
	{
		synchronized (mRegistrations)
		{
			for (int i = mRegistrations.size() - 1; i >= 0; --i)
			{
				if (mRegistrations.get(i).receiver == receiver)
				{
					mRegistrations.remove(i);
				}
			}
		}
	}


	/**
	 * Sends the intent to every matching receiver. Returns whether any receiver matched.
	 */
	public boolean send(final Intent intent)
	{
		final List<BroadcastReceiver> receivers = new ArrayList<>();
		synchronized (mRegistrations)
		{
			for (Registration registration : mRegistrations)
			{
				if (registration.filter.match(intent.getAction(), intent.resolveTypeIfNeeded(mContext.getContentResolver()), intent.getScheme(),
					intent.getData(), intent.getCategories(), "LocalBroadcaster") >= 0)
				{
					receivers.add(registration.receiver);
				}
			}
		}
		if (receivers.isEmpty())
		{
			return false;
		}
		// Receivers that are unregistered before this posted delivery runs still get the intent
		// here, while AndroidX LocalBroadcastManager skips them.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (BroadcastReceiver receiver : receivers)
				{
					receiver.onReceive(mContext, intent);
				}
			}
		});
		return true;
	}
}
