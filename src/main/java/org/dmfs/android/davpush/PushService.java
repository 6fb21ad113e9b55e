package org.dmfs.android.davpush;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import pushclient.PushRegistry;
import pushclient.ReminderEntity;

import pushapi.PushCallback;
import pushapi.PushFeature;

import dav.push.PushTransport;
import dav.push.Subscribe;
import dav.push.SubscribeResponseHandler;

import app.sync2.SyncKeys;
import app.sync2.SyncKeys.AccountEntry;
import app.sync2.SyncKeys.TopicEntry;

import transport.TransportHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.dmfs.android.davpush.config.PushHandlerConfig;
import org.dmfs.android.davpush.config.PushHandlerConfig.Handler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import httpclient.HttpRequestClient;
import httpclient.MultiRequestExecutor;

import httpexecutor.OrganizerEntity;
import httpexecutor.ResponseParserFactory;

import net.jalvovia.error.ApiException;
import net.jalvovia.error.HttpException;
import net.jalvovia.error.ServerFaultException;

import httpresponse.ResponseBodyLimit;

import messaging.MessageSourceResolver;

import xmlreader.MapHandler;
import xmlreader.XmlParseException;
import xmlreader.XmlReader;

import xmlresources.ResourceResolver;

import xmlwriter.XmlScope;
import xmlwriter.XmlWriteException;
import xmlwriter.XmlWriter;

/**
 * Push service for GCM or other push transports.
 * 
 */
public class PushService extends IntentService implements PushCallback, PushRegistry
{

	private AccountManager accountManager;
	private HttpRequestClient httpClient;
	private Map<Account, AccountEntry> subscriptions;
	private Map<URI, Handler> handlers;

	private boolean dirty = false;


	/**
	 * Combines Binder and PushCallback so that a client binding to this service can call the
	 * callback methods through the returned IBinder.
	 */
	public abstract class PushBinder extends Binder implements PushCallback
	{

	}


	public PushService()
	{
		// This name is used for the IntentService worker thread.
		super("PushService");
	}


	private static boolean isAccountPresent(Account account, Account[] accounts)
	{
		for (Account i : accounts)
		{
			if (i.equals(account))
			{
				return true;
			}
		}
		return false;
	}


	private Handler getFallbackHandler()
	{
		List<Handler> list = new ArrayList<Handler>(handlers.values());
		Collections.sort(list, new Comparator<Handler>() {

			@Override
			public int compare(Handler lhs, Handler rhs)
			{
				// Sorts by descending priority, so the loop below returns the highest-priority
				// handler that is marked as a fallback. It returns null when no handler is marked.
				return rhs.priority - lhs.priority;
			}
		});
		for (Handler i : list)
		{
			if (i.fallback)
			{
				return i;
			}
		}
		return null;
	}


	private static File getSubscriptionsFile(Context context)
	{
		return new File(context.getFilesDir(), "com.davpush.subscriptions.xml");
	}


	private void dispatchMessage(String from, Bundle extras)
	{
		for (AccountEntry i : new ArrayList<AccountEntry>(subscriptions.values()))
		{
			// Accounts without a transport URI, or whose handler was dropped as unavailable, get
			// no message.
			Handler handler = handlers.get(i.getTransportUri());
			if (handler != null)
			{
				handler.getGateway().onPushMessage(this, i, extras, this);
			}
		}
	}


	private static Set<String> sendSubscription(OrganizerEntity organizer, URI serverUrl, PushTransport subscription, Set<String> newTopics, long expiry)
	{
		try
		{
			// The response body is read through ResponseBodyLimit with a limit of 0x10000 (65536).
			// The result is null whenever the request fails; a 200 answer (no topic rejected) gives an empty set.
			Set<String> rejected = organizer.subscribe(serverUrl, new ResponseBodyLimit<Set<String>>(new SubscribeResponseHandler(new Subscribe(subscription, newTopics,
				expiry)), 0x10000), ResponseParserFactory.defaultParser());
			return rejected == null ? Collections.<String>emptySet() : rejected;
		}
		catch (ServerFaultException e)
		{
			Log.e("PushService", "Can't subscribe for push", e);
		}
		catch (ApiException e)
		{
			Log.e("PushService", "Can't subscribe for push", e);
		}
		catch (HttpException e)
		{
			Log.e("PushService", "Can't subscribe for push", e);
		}
		return null;
	}


	private static Map<Account, AccountEntry> loadSubscriptions(File file)
	{
		try (FileReader fileReader = new FileReader(file))
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(fileReader);
			XmlReader reader = new XmlReader(parser);
			reader.setScope(SyncKeys.scope);
			// A missing, unreadable or empty file yields an empty map, so the first start begins
			// with no subscriptions.
			Map<Account, AccountEntry> result = reader.parse(SyncKeys.subscriptionsKey, null, new MapHandler());
			if (result != null)
			{
				return result;
			}
		}
		catch (FileNotFoundException e)
		{
			// pass to return an empty map below
			e.printStackTrace();
		}
		catch (XmlPullParserException e)
		{
			// pass to return an empty map below
			e.printStackTrace();
		}
		catch (IOException e)
		{
			// pass to return an empty map below
			e.printStackTrace();
		}
		catch (XmlParseException e)
		{
			// pass to return an empty map below
			e.printStackTrace();
		}
		return new HashMap<Account, AccountEntry>(8);
	}


	/**
	 * Load handlers from a XML resource and remove those that are not usable.
	 */
	private static Map<URI, Handler> loadHandlers(Context context, int resourceId)
	{
		XmlResourceParser parser = context.getResources().getXml(resourceId);
		try
		{
			XmlReader reader = new XmlReader(parser, new ResourceResolver(context, null));
			reader.setScope(PushHandlerConfig.serializer);
			Map<URI, Handler> handlers = reader.parse(PushHandlerConfig.handlersField, null, new MapHandler());
			// Iterate over a copy of the keys because unavailable handlers are removed from the
			// map inside the loop.
			Set<URI> ids = new HashSet<>(handlers.keySet());
			for (URI id : ids)
			{
				Handler handler = handlers.get(id);
				if (!handler.getGateway().isAvailable(context))
				{
					handlers.remove(id);
				}
			}
			return handlers;
		}
		catch (XmlPullParserException e)
		{
		}
		catch (IOException e)
		{
		}
		catch (XmlParseException e)
		{
		}
		finally
		{
			parser.close();
		}
		// On a parse failure the result is null rather than an empty map.
		return null;
	}


	private TransportHandler findTransportHandler(Map<URI, PushFeature> features, URI transportUri)
	{
		if (features == null)
		{
			return null;
		}

		Handler preferedHandler = null;
		// Keep the current transport only when both the server features and the locally available
		// handlers contain it.
		if (transportUri != null && features.containsKey(transportUri) && handlers.containsKey(transportUri))
		{
			// transportUrl != null and supported as well -> use this one
			preferedHandler = handlers.get(transportUri);
		}
		else
		{
			// server supports push but not our current transport (or we didn't
			// tell him which one we use)
			// so we need to find the best one
			// we find the best by looking at the client priority.
			Set<URI> uris = new HashSet<URI>(features.keySet());
			uris.retainAll(handlers.keySet());
			// When nothing matches and the server does not list PushFeature.ALL, no branch sets
			// preferedHandler and the method returns null.
			if (uris.size() == 0 && features.containsKey(PushFeature.ALL))
			{
				// special case - no feature matches, but the server accepts all
				// transports
				// so we use the fallback transport
				Handler fallback = getFallbackHandler();
				return fallback != null ? fallback.getGateway() : null;
			}
			else if (uris.size() == 1)
			{
				preferedHandler = handlers.get(uris.iterator().next());
			}
			else if (uris.size() > 1)
			{
				// On equal priorities, the first handler in HashSet iteration order wins, and that
				// order is unspecified.
				int highestPriority = Integer.MIN_VALUE;
				for (URI uri : uris)
				{
					Handler thisHandler = handlers.get(uri);
					int thisPriority = thisHandler.priority;
					if (thisPriority > highestPriority)
					{
						preferedHandler = thisHandler;
						highestPriority = thisPriority;
					}
				}
			}
		}
		return preferedHandler != null ? preferedHandler.getGateway() : null;
	}


	/**
	 * Persists the current status of subscriptions to the given file.
	 */
	private static void saveSubscriptions(File file, Map<Account, AccountEntry> subscriptions)
	{
		try (Writer fileWriter = new FileWriter(file))
		{
			XmlScope scope = new XmlScope(SyncKeys.scope);
			XmlWriter writer = new XmlWriter();
			writer.begin(scope, fileWriter);
			writer.write(scope, SyncKeys.subscriptionsKey, subscriptions);
		}
		catch (IllegalArgumentException e)
		{
			// keep going
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			// keep going
			e.printStackTrace();
		}
		catch (IOException e)
		{
			// keep going
			e.printStackTrace();
		}
		catch (XmlWriteException e)
		{
			// keep going
			e.printStackTrace();
		}
	}


	@Override
	public String getClientId(Account account)
	{
		AccountEntry accountEntry = subscriptions.get(account);
		// Returns null for accounts that never registered a topic. A client id is only created for
		// known accounts.
		return accountEntry == null ? null : accountEntry.getOrCreateClientId();
	}


	@Override
	public void registerTopic(Account account, String authority, String topic, String clientToken, int ttlSeconds)
	{
		AccountEntry accountEntry = subscriptions.get(account);
		if (accountEntry == null)
		{
			// updatePushRegistration returns false for accounts without an entry, so a topic must
			// be registered first.
			accountEntry = new AccountEntry(account);
			subscriptions.put(account, accountEntry);
		}
		Map<String, TopicEntry> topics = accountEntry.getTopicsForAuthority(authority);
		if (topics == null)
		{
			topics = new HashMap<String, TopicEntry>(16);
			accountEntry.putTopics(authority, topics);
		}

		TopicEntry topicEntry = topics.get(topic);
		if (topicEntry == null)
		{
			topicEntry = new TopicEntry();
			topicEntry.name = topic;
			// A lastSubscribed of -1 marks a topic that was never subscribed. The renewal check in
			// updatePushRegistration always sees it as overdue, and the expiry removal skips it
			// because it requires lastSubscribed > 0.
			topicEntry.lastSubscribed = -1L;
		}

		topicEntry.clientToken = clientToken;
		// The TTL is stored in milliseconds, e.g. 300 seconds becomes 300000.
		topicEntry.ttl = (int) Math.min(ttlSeconds * 1000L, Integer.MAX_VALUE);
		// A dirty topic is never dropped by the expiry check in updatePushRegistration, even after
		// its TTL has passed.
		topicEntry.dirty = true;

		topics.put(topic, topicEntry);
		// dirty, persist this
		dirty = true;
	}


	@Override
	public void requestPushSync(AccountEntry accountEntry, String authority)
	{
		Bundle syncInfo = new Bundle();
		// This extra lets the sync adapter tell push-triggered syncs apart from others.
		syncInfo.putBoolean("org.dmfs.pushframework.PUSH_TRIGGER", true);
		ContentResolver.requestSync(accountEntry.getAccount(), authority, syncInfo);
	}


	@Override
	public boolean updatePushRegistration(Account account, String authority, Map<URI, PushFeature> features, URI defaultTransport,
		KeyStore keyStore, X509HostnameVerifier hostnameVerifier, ReminderEntity reminder)
	{
		AccountEntry accountEntry = subscriptions.get(account);
		if (accountEntry == null)
		{
			// account is not handled by push service.
			return false;
		}

		Map<String, TopicEntry> topics = accountEntry.getTopicsForAuthority(authority);
		if (topics == null || topics.size() == 0)
		{
			// account/authority is not handled by push service.
			return false;
		}

		// so we get here, we have to determine which transport to use
		TransportHandler transportHandler = findTransportHandler(features, accountEntry.getTransportUri());
		if (transportHandler == null)
		{
			// no supported or fallback transport found - fail
			return false;
		}

		PushFeature feature = features.get(transportHandler.getUri());

		// we have a match. Let's first determine the shortest expiry. Use one
		// week as initial value.
		int minExpiry = feature != null ? feature.getExpiry() : 604800000;
		long now = System.currentTimeMillis();
		boolean needAnotherSubscribe = false;
		// Iterate over a copy because expired topics are removed from the live map inside the
		// loop.
		Set<TopicEntry> topicValues = new HashSet<TopicEntry>(topics.values());
		// For example, with a ttl of 600000 and a last subscription 300001 ms ago, the elapsed
		// time exceeds 300000 and a renewal is requested.
		for (TopicEntry value : topicValues)
		{
			// we need to subscribe again if half of the time is expired.
			needAnotherSubscribe |= now - value.lastSubscribed > value.ttl / 2;
			minExpiry = Math.min(minExpiry, value.ttl);
			// a topic that is no longer dirty is removed once its ttl has
			// expired
			if (!value.dirty && value.lastSubscribed > 0 && now - value.lastSubscribed > value.ttl)
			{
				topics.remove(value.name);
			}
		}

		if (topics.size() == 0)
		{
			// no topics remain, so drop the entries of this authority
			accountEntry.removeAuthority(authority);
			// this one is mute, don't do push registration
			return false;
		}

		String transportData = transportHandler.getRegistration(this, accountEntry, feature, needAnotherSubscribe);
		if (transportData == null)
		{
			// the handler returned no transport data, so there is nothing to
			// register.
			// We return true to indicate that we dealt with the push
			// registration - not necessarily successfully
			return true;
		}

		PushTransport subscription = new PushTransport(transportHandler.getUri(), transportData);

		try
		{
			MultiRequestExecutor mrExecutor;
			synchronized (httpClient)
			{
				// set the keystore for ssl
				httpClient.setKeyStore(keyStore);
				httpClient.setHostnameVerifier(hostnameVerifier);

				mrExecutor = httpClient.build();
			}
			mrExecutor.setFollowRedirects(true);

			// apply the reminder to the client only if the server is not the
			// push server.
			if (!"notifications.service.example".equals(defaultTransport.getAuthority()))
			{
				reminder.applyTo((AbstractHttpClient) mrExecutor.getClient());
			}

			// the subscription expires after the shortest expiry from now
			long nextCheck = now + minExpiry;
			// The expiry sent is now + minExpiry, e.g. now + 600000 when the shortest topic TTL is
			// 10 minutes.
			Set<String> added = sendSubscription(mrExecutor, defaultTransport, subscription, topics.keySet(), nextCheck);

			if (added != null && added.size() > 0)
			{
				// drop the topics returned by the server and subscribe again
				// without them
				for (String i : added)
				{
					topics.remove(i);
				}
				// The result of this second request is ignored, so topics reported again are not
				// removed a second time.
				sendSubscription(mrExecutor, defaultTransport, subscription, topics.keySet(), nextCheck);
			}

			// update lastSubscribed for all topics so we will renew the push
			// registration in time.
			for (TopicEntry topicEntry : topics.values())
			{
				// sendSubscription logs HTTP errors and returns null instead of throwing, so the
				// previous value is kept when the first request fails.
				if (added != null)
				{
					topicEntry.lastSubscribed = now;
				}
			}
			// remember the transport in use
			accountEntry.setTransportUri(subscription.uri);

			// save the accounts data so it survives a reclaim by the OS
			saveSubscriptions(getSubscriptionsFile(this), subscriptions);
			// reset dirty flag
			dirty = false;
		}
		catch (IOException e)
		{
			Log.e("PushService", "Can't subscribe for push", e);
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.e("PushService", "Can't subscribe for push", e);
		}
		catch (KeyStoreException e)
		{
			Log.e("PushService", "Can't subscribe for push", e);
		}
		catch (NoSuchElementException e)
		{
			Log.e("PushService", "Can't subscribe for push", e);
		}
		// The true result applies even when one of the exceptions above was caught. After a
		// caught exception the subscriptions are not saved here, so the flag stays as it was and
		// onDestroy saves them if needed.
		return true;
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	private final IBinder binder = new PushBinder() {

		@Override
		public String getClientId(Account account)
		{
			return PushService.this.getClientId(account);
		}


		@Override
		public void registerTopic(Account account, String authority, String topic, String clientToken, int ttlSeconds)
		{
			PushService.this.registerTopic(account, authority, topic, clientToken, ttlSeconds);
		}


		@Override
		public boolean updatePushRegistration(Account account, String authority, Map<URI, PushFeature> features, URI defaultSubscribeUri,
			KeyStore keyStore, X509HostnameVerifier hostnameVerifier, ReminderEntity reminder)
		{
			return PushService.this.updatePushRegistration(account, authority, features, defaultSubscribeUri, keyStore, hostnameVerifier,
				reminder);
		}
	};


	@Override
	public void onCreate()
	{
		super.onCreate();

		try
		{
			ServiceInfo info = getPackageManager().getServiceInfo(new ComponentName(this, getClass()),
				PackageManager.GET_META_DATA);
			// Bundle.getInt returns 0 when this meta-data entry is absent.
			int resId = info.metaData.getInt("org.dmfs.davpush.TRANSPORT_HANDLERS");
			handlers = loadHandlers(this, resId);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		accountManager = AccountManager.get(this);
		// Wrapped because binder calls can arrive on binder threads while onHandleIntent runs on
		// the IntentService worker thread.
		subscriptions = Collections.synchronizedMap(loadSubscriptions(getSubscriptionsFile(this)));
		httpClient = new HttpRequestClient();
		httpClient.registerScheme(new BasicSchemeFactory(), true);
		httpClient.setUserAgent("pushservice");
		httpClient.setCookiesEnabled(false);
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (dirty)
		{
			// Writes to disk only when topics or accounts changed since the last save.
			saveSubscriptions(getSubscriptionsFile(this), subscriptions);
		}
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action = intent.getAction();
		if ("org.dmfs.push.VERIFY_ACCOUNTS".equals(action))
		{
			// flush accounts that don't exist anymore
			Account[] accounts = accountManager.getAccounts();
			// iterating over a copy, so we can't get a concurrent modification
			// exception
			for (Account account : new HashSet<Account>(subscriptions.keySet()))
			{
				// Accounts that were removed from the device are dropped here. The change is saved
				// in onDestroy.
				if (!isAccountPresent(account, accounts))
				{
					subscriptions.remove(account);
					// mark dirty
					dirty = true;
				}
			}
		}
		else
		{
			Bundle extras = intent.getExtras();
			String source = MessageSourceResolver.getInstance(this).getSource(intent);
			// Only messages whose resolved source is "gcm" are dispatched. Other non-empty
			// messages are ignored.
			if (!extras.isEmpty())
			{
				String from = extras.getString("from");
				// Normal message
				if ("gcm".equals(source))
				{
					dispatchMessage(from, extras);
				}
			}
		}

	}
}
