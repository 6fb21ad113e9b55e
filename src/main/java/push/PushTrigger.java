package push;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import java.net.URI;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;

import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.AbstractHttpClient;
import org.dmfs.android.davpush.PushService;

import customizer.ClientCustomizer;
import pushapi.PushCallback;
import pushapi.PushFeature;
import pushclient.ReminderEntity;

/**
 * A sync adapter's link to the push service ({@link PushService}, bound for the time of a sync): it registers the push topics of an account's
 * collections and subscribes them at the server, so a push message can start a sync of the account.
 */
public class PushTrigger
{
	/**
	 * The sync extra the push service sets when a sync was started by a push message.
	 */
	public static final String EXTRA_PUSH = "org.dmfs.pushframework.PUSH_TRIGGER";

	private final Context context;
	private final Account account;
	private final String authority;
	private final Map<String, String> topics = new HashMap<String, String>();
	private int expirationSeconds = 7 * 24 * 60 * 60;

	private ServiceConnection connection;
	private boolean bound;
	private PushCallback pushService;


	public PushTrigger(Context context, Account account, String authority)
	{
		this.context = context;
		this.account = account;
		this.authority = authority;
	}


	public static boolean isTriggeredByPush(Bundle extras)
	{
		return extras != null && extras.getBoolean(EXTRA_PUSH, false);
	}


	/**
	 * How long (in seconds) a subscription is to last.
	 */
	public void setExpiration(int seconds)
	{
		expirationSeconds = seconds;
	}


	/**
	 * Binds the push service (once). The connection arrives on the main thread, so it's waited for only on other threads (where sync adapters
	 * run).
	 */
	private synchronized PushCallback pushService()
	{
		if (connection == null)
		{
			final CountDownLatch connected = new CountDownLatch(1);
			connection = new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName name, IBinder service)
				{
					if (service instanceof PushCallback)
					{
						pushService = (PushCallback) service;
					}
					connected.countDown();
				}


				@Override
				public void onServiceDisconnected(ComponentName name)
				{
					pushService = null;
				}
			};
			bound = context.bindService(new Intent(context, PushService.class), connection, Context.BIND_AUTO_CREATE);
			if (bound && Looper.myLooper() != Looper.getMainLooper())
			{
				try
				{
					connected.await(10, TimeUnit.SECONDS);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}
		}
		return pushService;
	}


	/**
	 * The id of the push client of this device for the account, or {@code null} when push is not set up for it (yet).
	 */
	public String getClientId(Account account)
	{
		PushCallback service = pushService();
		return service == null ? null : service.getClientId(account);
	}


	/**
	 * Remembers that a push message on the given topic concerns the collection with the given id.
	 */
	public void registerTopic(String topic, String collectionId)
	{
		topics.put(topic, collectionId);
	}


	/**
	 * Registers the topics with the push service and has it subscribe them at the server, with the transports the server offers.
	 */
	public void subscribe(Map<URI, PushSubscription> subscriptions, URI subscribeUri, KeyStore keyStore, HostnameVerifier hostnameVerifier,
		final ClientCustomizer customizer)
	{
		PushCallback service = pushService();
		if (service == null || topics.isEmpty())
		{
			return;
		}
		for (String topic : topics.keySet())
		{
			service.registerTopic(account, authority, topic, null, expirationSeconds);
		}
		service.updatePushRegistration(account, authority, subscriptions == null ? null : new HashMap<URI, PushFeature>(subscriptions),
			subscribeUri, keyStore, hostnameVerifier instanceof X509HostnameVerifier ? (X509HostnameVerifier) hostnameVerifier : null,
			new ReminderEntity()
			{
				@Override
				public void applyTo(AbstractHttpClient httpClient)
				{
					if (customizer != null)
					{
						customizer.customize(httpClient);
					}
				}
			});
	}


	/**
	 * Ends the sync's use of the push service.
	 */
	public synchronized void commit()
	{
		if (bound)
		{
			context.unbindService(connection);
			bound = false;
			connection = null;
			pushService = null;
		}
	}
}
