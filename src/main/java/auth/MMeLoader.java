/*
 * Builds the HTTP authenticator for a MobileMe account from a token of either kind: an
 * MMeAuthToken gets MobileMe auth, and any other token is used as user name and password.
 */
package auth;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import httpauth.HttpClientAuthenticator;
import httpauth.MMeAuth;
import httpauth.UserCredentialsAuth;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.MMeAuthToken;
import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;

/**
 * Authenticates with the MobileMe token or, where the token exchange fell back to it, with user name and password.
 */
public class MMeLoader extends SyncAuthenticator<AuthToken>
{
	/**
	 * Loads the account's token for the uri's token type, cached by the account manager or else
	 * made by the SecretStore.
	 */
	public MMeLoader(Context context, Account account, Uri uri) throws AuthenticatorException, IOException, AuthTokenException
	{
		super(context, account, uri);
	}


	public MMeLoader(AuthToken token, Uri uri)
	{
		super(token, uri);
	}


	@Override
	public HttpClientAuthenticator httpAuthenticator(Context context)
	{
		// Any token that is not an MMeAuthToken must be a UserCredentialsAuthToken, or the cast
		// throws.
		return token instanceof MMeAuthToken ? new MMeAuth((MMeAuthToken) token) : new UserCredentialsAuth((UserCredentialsAuthToken) token);
	}
}
