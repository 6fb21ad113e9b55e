/*
 * Wraps a user name and password token into a UserCredentialsAuth HTTP authenticator.
 */
package auth;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import httpauth.HttpClientAuthenticator;
import httpauth.UserCredentialsAuth;

import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;

public class PasswordLoader extends SyncAuthenticator<UserCredentialsAuthToken>
{
	/**
	 * Fetches the account's token for the uri's token type, cached by the account manager or else
	 * made by the SecretStore; a canceled request throws AuthTokenException.
	 */
	public PasswordLoader(Context context, Account account, Uri uri) throws AuthenticatorException, IOException, AuthTokenException
	{
		super(context, account, uri);
	}


	public PasswordLoader(UserCredentialsAuthToken token, Uri uri)
	{
		super(token, uri);
	}


	@Override
	public HttpClientAuthenticator httpAuthenticator(Context context)
	{
		return new UserCredentialsAuth(token);
	}
}
