package pushapi;

import android.accounts.Account;

import java.net.URI;
import java.security.KeyStore;
import java.util.Map;

import org.apache.http.conn.ssl.X509HostnameVerifier;

import pushclient.ReminderEntity;

/**
 * What a sync adapter asks of the push service (through its binder): the client id of an account, the topics of its collections and the
 * subscription at the server.
 */
public interface PushCallback
{
	String getClientId(Account account);

	void registerTopic(Account account, String authority, String topic, String clientToken, int ttlSeconds);

	boolean updatePushRegistration(Account account, String authority, Map<URI, PushFeature> features, URI defaultTransport, KeyStore keyStore,
		X509HostnameVerifier hostnameVerifier, ReminderEntity reminder);
}
