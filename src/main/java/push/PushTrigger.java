package push;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.net.URI;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;

import customizer.ClientCustomizer;

/**
 * Keeps the push topics of an account's collections, so a push message can start a sync of the right collection (minimal: the push transport
 * comes later).
 */
public class PushTrigger
{
	/**
	 * The sync extra set when a sync was started by a push message.
	 */
	public static final String EXTRA_PUSH = "org.dmfs.PUSH";

	private final Account account;
	private final String authority;
	private final SharedPreferences preferences;
	private final Map<String, String> topics = new HashMap<String, String>();


	public PushTrigger(Context context, Account account, String authority)
	{
		this.account = account;
		this.authority = authority;
		this.preferences = context.getSharedPreferences("push_topics", Context.MODE_PRIVATE);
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
		// subscriptions are not made without a push client
	}


	/**
	 * The id of the push client of this device, or {@code null} when push is not set up.
	 */
	public String getClientId(Account account)
	{
		return null;
	}


	/**
	 * Remembers that a push message on the given topic concerns the collection with the given id.
	 */
	public void registerTopic(String topic, String collectionId)
	{
		topics.put(topic, collectionId);
	}


	/**
	 * Subscribes to the push notifications of the collections; without a push client there is nothing to subscribe.
	 */
	public void subscribe(Map<URI, PushSubscription> subscriptions, URI subscribeUri, KeyStore keyStore, HostnameVerifier hostnameVerifier,
		ClientCustomizer customizer)
	{
		if (getClientId(account) == null)
		{
			return;
		}
	}


	/**
	 * Stores the registered topics.
	 */
	public void commit()
	{
		SharedPreferences.Editor editor = preferences.edit();
		for (Map.Entry<String, String> topic : topics.entrySet())
		{
			editor.putString(topic.getKey(), account.type + "/" + account.name + "/" + authority + "/" + topic.getValue());
		}
		editor.apply();
	}
}
