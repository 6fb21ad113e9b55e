/*
 * Turns a stored user name and password secret into a token, and the token into a PasswordLoader
 * for the inherited uri. An account's token is found by getSecret and then tokenFromSecret, so
 * both paths build tokens the same way.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;

import auth.PasswordLoader;
import auth.SecretStore;
import auth.SyncAuthenticator;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;

import res.Strings;

/**
 * Provides access to accounts with user name and password.
 */
public abstract class Password extends SecretStore
{
	private final String accountType;


	public Password(Context context, Uri uri)
	{
		super(context, uri);
		accountType = context.getString(Strings.account_type);
	}


	@Override
	protected AuthToken getAuthToken(Context context, Account account)
	{
		// Reuses tokenFromSecret, so an account whose stored secret is not a user credentials
		// secret fails here with IllegalArgumentException.
		return tokenFromSecret(context, getSecret(context, account));
	}


	/**
	 * Accepts only {@link UserCredentialsSecret}; the token holds its user name, password and domain.
	 */
	@Override
	protected AuthToken tokenFromSecret(Context context, StoredSecret secret)
	{
		if (!(secret instanceof UserCredentialsSecret))
		{
			// getTypeName is called on the rejected secret, so the message names the type that was
			// actually passed in.
			throw new IllegalArgumentException("invalid secret type " + secret.getTypeName());
		}
		UserCredentialsSecret creds = (UserCredentialsSecret) secret;
		return new UserCredentialsAuthToken(context, creds.getUsername(), creds.getPassword(), creds.getDomain());
	}


	@Override
	public SyncAuthenticator<? extends AuthToken> getSyncAuthenticator(Context context, AuthToken token)
	{
		// Only tokens built by tokenFromSecret fit here; another AuthToken type makes the cast
		// throw ClassCastException.
		return new PasswordLoader((UserCredentialsAuthToken) token, uri);
	}


	@Override
	public String getAccountType(Context context)
	{
		return accountType;
	}
}
