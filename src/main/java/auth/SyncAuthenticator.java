package auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.ClientCertAuthToken;
import org.dmfs.android.authenticator.secrets.MMeAuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;
import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;

/**
 * Holds the auth token a sync authenticates with. Loaded for an account, the token is the one the account manager
 * keeps for the token type, or else the one the {@link SecretStore} makes from the account's secret.
 */
public abstract class SyncAuthenticator<T extends AuthToken> implements AuthMethodProvider, AuthMethod
{
	protected final T token;
	protected final Uri uri;
	private final boolean cached;


	protected SyncAuthenticator(T token, Uri uri)
	{
		this.token = token;
		this.uri = uri;
		this.cached = false;
	}


	@SuppressWarnings("unchecked")
	protected SyncAuthenticator(Context context, Account account, Uri uri) throws AuthenticatorException, IOException, AuthTokenException
	{
		this.uri = uri;
		SecretStore store = SecretStore.forTokenType(context, uri.toString());
		String stored;
		try
		{
			stored = AccountManager.get(context).blockingGetAuthToken(account, uri.toString(), true);
		}
		catch (OperationCanceledException e)
		{
			throw new AuthTokenException("auth token request canceled", e);
		}
		if (stored == null)
		{
			this.token = (T) store.getAuthToken(context, account);
			this.cached = false;
		}
		else
		{
			this.token = (T) restore(stored);
			this.token.load(context);
			this.cached = true;
		}
	}


	/**
	 * Restores a token from its stored form, whatever its type.
	 */
	private static AuthToken restore(String stored) throws AuthTokenException
	{
		if (stored.startsWith("user_creds_auth_token:"))
		{
			return new UserCredentialsAuthToken(stored);
		}
		if (stored.startsWith("oauth2_access_code:"))
		{
			return new OAuth2AuthToken(stored);
		}
		if (stored.startsWith("mme_authtoken:"))
		{
			return new MMeAuthToken(stored);
		}
		if (stored.startsWith("client_cert_auth_token:"))
		{
			return new ClientCertAuthToken(stored);
		}
		throw new AuthTokenException("unknown auth token type");
	}


	/**
	 * Whether there is a cached token that {@link #refresh(Context, Account)} can drop.
	 */
	public boolean canRefresh()
	{
		return cached;
	}


	/**
	 * Drops the cached token, so the account manager asks the authenticator for a new one.
	 */
	public void refresh(Context context, Account account)
	{
		AccountManager.get(context).invalidateAuthToken(account.type, token.toString());
	}
}
