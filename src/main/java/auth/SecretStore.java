package auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.StoredSecret;

/**
 * Keeps the secret of an account and makes the auth tokens a sync authenticates with. The token type of an account
 * ("password:", "clientcert:", "mmeauthtoken:", "oauth2:...") picks the store.
 */
public abstract class SecretStore
{
	protected final Uri uri;


	protected SecretStore(Context context, Uri uri)
	{
		this.uri = uri;
	}


	/**
	 * The store class of each token type scheme.
	 */
	private final static Map<String, String> STORES = new HashMap<>();

	static
	{
		STORES.put("password", "org.dmfs.android.authenticator.PasswordLegacy");
		STORES.put("clientcert", "org.dmfs.android.authenticator.ClientCert");
		STORES.put("mmeauthtoken", "org.dmfs.android.authenticator.MMeAuthToken");
		STORES.put("oauth2", "org.dmfs.android.authenticator.OAuth2");
		STORES.put("anonymous", "org.dmfs.android.authenticator.Anonymous");
	}


	/**
	 * Returns the store for the given token type, or null if there is none.
	 */
	public static SecretStore forTokenType(Context context, String tokenType)
	{
		Uri uri = Uri.parse(tokenType);
		String store = STORES.get(uri.getScheme());
		if (store == null)
		{
			return null;
		}
		try
		{
			return (SecretStore) Class.forName(store).getConstructor(Context.class, Uri.class).newInstance(context, uri);
		}
		catch (ReflectiveOperationException e)
		{
			return null;
		}
	}


	protected abstract AuthToken getAuthToken(Context context, Account account) throws AuthTokenException;


	protected abstract AuthToken tokenFromSecret(Context context, StoredSecret secret) throws AuthTokenException;


	public abstract SyncAuthenticator<? extends AuthToken> getSyncAuthenticator(Context context, AuthToken token);


	public abstract SyncAuthenticator<? extends AuthToken> getSyncAuthenticatorForSecret(Context context, StoredSecret secret) throws AuthTokenException, AuthenticatorException;


	public abstract SyncAuthenticator<? extends AuthToken> loadSyncAuthenticator(Context context, Account account) throws AuthenticatorException,
		IOException, AuthTokenException;


	public abstract String getAccountType(Context context);


	public abstract StoredSecret getSecret(Context context, Account account);


	/**
	 * Returns the account's secret in its stored form: the account's password.
	 */
	protected String getEncryptedSecret(Context context, Account account)
	{
		return AccountManager.get(context).getPassword(account);
	}
}
