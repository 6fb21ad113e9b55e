/*
 * Wraps an OAuth2 access token into an OAuth2Auth HTTP authenticator; the token is either passed
 * in or loaded for an account by the SyncAuthenticator constructor, from the account manager's
 * cache or else from the SecretStore.
 */
package auth;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import httpauth.HttpClientAuthenticator;
import httpauth.OAuth2Auth;

import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;

public class OAuth2Loader extends SyncAuthenticator<OAuth2AuthToken>
{
	public OAuth2Loader(Context context, Account account, Uri uri) throws AuthenticatorException, IOException, AuthTokenException
	{
		super(context, account, uri);
	}


	public OAuth2Loader(OAuth2AuthToken token, Uri uri)
	{
		super(token, uri);
	}


	@Override
	public HttpClientAuthenticator httpAuthenticator(Context context)
	{
		return new OAuth2Auth(token);
	}
}
