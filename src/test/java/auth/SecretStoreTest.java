/*
 * Tests the password secret that authenticates a sync. A username and password whose text holds a
 * comma, colon, space and percent sign are serialized without the plain password showing. The
 * serialized form is stored as the account's password, and the store picked for the "password:"
 * token type turns it into credentials on an HTTP client. The second test restores the serialized
 * form, checks that the OAuth2 secret type rejects it, and checks that an unknown token type
 * yields no store.
 */
package auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.impl.client.DefaultHttpClient;
import org.dmfs.android.authenticator.PasswordLegacy;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecretStoreTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private final Account account = new Account("alice", "org.dmfs.caldav.account");


	@Test
	public void storedPasswordAuthenticatesTheSync() throws Exception
	{
		// The password mixes separator characters so that any encoding that splits or unescapes on
		// them would show up in the final assertion.
		UserCredentialsSecret secret = new UserCredentialsSecret(context, "alice", "p,a:ss w%rd", null);
		assertTrue(!secret.toString().contains("p,a:ss"));
		// The serialized secret goes in as the account password, where the password store reads it
		// back.
		AccountManager.get(context).addAccountExplicitly(account, secret.toString(), null);

		SecretStore store = SecretStore.forTokenType(context, "password:");
		assertTrue(store instanceof PasswordLegacy);

		DefaultHttpClient client = new DefaultHttpClient();
		((AuthMethodProvider) store.loadSyncAuthenticator(context, account)).httpAuthenticator(context).configure(client);
		// The scope's host, port and realm need not match anything configured beforehand;
		// credentials come back for this arbitrary scope.
		Credentials credentials = client.getCredentialsProvider().getCredentials(new AuthScope("dav.example", 443, "any realm"));
		assertEquals("alice", credentials.getUserPrincipal().getName());
		// An exact match shows every special character survived encoding, storage and decoding.
		assertEquals("p,a:ss w%rd", credentials.getPassword());
	}


	@Test
	public void restoringChecksTheSecretType()
	{
		String stored = new UserCredentialsSecret(context, "alice", "secret", "realm").toString();
		UserCredentialsSecret restored = new UserCredentialsSecret(stored);
		restored.load(context);
		assertEquals("realm", restored.getDomain());
		// A second serialization of the same values gives a different string, so stored forms
		// cannot be compared to tell whether two secrets are equal.
		assertNotEquals(stored, new UserCredentialsSecret(context, "alice", "secret", "realm").toString());

		try
		{
			new org.dmfs.android.authenticator.secrets.OAuth2Secret(stored);
			throw new AssertionError("a user credentials secret was taken for an OAuth2 secret");
		}
		catch (IllegalArgumentException expected)
		{
			// falls back to the legacy form
		}
		// A token type with no known store gives null rather than throwing.
		assertNull(SecretStore.forTokenType(context, "kerberos:"));
	}
}
