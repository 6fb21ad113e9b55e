/*
 * Turns stored username and password credentials into tokens for MMeLoader. getSecret restores a
 * UserCredentialsSecret, either from its stored form or, failing that, from the account's USER
 * user data plus the stored value. tokenFromSecret then asks MMeAuthenticator for consumer
 * credentials. When that authentication fails, it falls back to a plain UserCredentialsAuthToken.
 * Both getAuthToken and getSyncAuthenticatorForSecret go through tokenFromSecret, so each of them
 * calls MMeAuthenticator again.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import auth.AuthTokenException;
import auth.MMeLoader;
import auth.SecretStore;
import auth.SyncAuthenticator;

import org.apache.http.auth.AuthenticationException;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;

import org.dmfs.obfuscation.ObfuscatorLoader;

import auth.ConsumerCredentials;
import mme.MMeAuthException;
import mme.MMeAuthenticator;

import res.Strings;

public class MMeAuthToken extends SecretStore
{
	private final String accountType;


	public MMeAuthToken(Context context, Uri uri)
	{
		super(context, uri);
		accountType = context.getString(Strings.account_type);
	}


	@Override
	protected AuthToken getAuthToken(Context context, Account account) throws AuthTokenException
	{
		return tokenFromSecret(context, getSecret(context, account));
	}


	@Override
	public SyncAuthenticator<? extends AuthToken> getSyncAuthenticator(Context context, AuthToken token)
	{
		// The token is passed on as is, so it may be either a secrets.MMeAuthToken or the
		// UserCredentialsAuthToken fallback.
		return new MMeLoader(token, uri);
	}


	@Override
	public SyncAuthenticator<? extends AuthToken> getSyncAuthenticatorForSecret(Context context, StoredSecret secret) throws AuthTokenException
	{
		return new MMeLoader(tokenFromSecret(context, secret), uri);
	}


	@Override
	public String getAccountType(Context context)
	{
		return accountType;
	}


	protected AuthToken tokenFromSecret(Context context, StoredSecret secret) throws AuthTokenException
	{
		if (!(secret instanceof UserCredentialsSecret))
		{
			throw new IllegalArgumentException("invalid secret type " + secret.getTypeName());
		}
		UserCredentialsSecret creds = (UserCredentialsSecret) secret;
		String username = creds.getUsername();
		String password = creds.getPassword();
		try
		{
			// The outcome of this call decides which token kind is returned: success gives the
			// consumer-credential token, an authentication failure gives the plain credentials
			// token.
			ConsumerCredentials credentials = MMeAuthenticator.getConsumerCredentials(username, password, null, null);
			return new org.dmfs.android.authenticator.secrets.MMeAuthToken(context, credentials, username, password);
		}
		catch (AuthenticationException e)
		{
			// When authentication is rejected, the raw username and password are kept in a
			// UserCredentialsAuthToken instead of failing, so callers still get a token.
			return new UserCredentialsAuthToken(context, username, password, null);
		}
		catch (NoSuchAlgorithmException e)
		{
			// Crypto setup failures, unlike authentication failures, surface as AuthTokenException
			// with the original cause attached.
			throw new AuthTokenException("unable to get auth token", e);
		}
		catch (KeyStoreException e)
		{
			throw new AuthTokenException("unable to get auth token", e);
		}
		catch (MMeAuthException e)
		{
			// An MMeAuthException takes the same fallback as an AuthenticationException rather
			// than ending in an error.
			return new UserCredentialsAuthToken(context, username, password, null);
		}

	}


	@Override
	public MMeLoader loadSyncAuthenticator(Context context, Account account) throws AuthenticatorException, IOException, AuthTokenException
	{
		return new MMeLoader(context, account, uri);
	}


	@Override
	public UserCredentialsSecret getSecret(Context context, Account account)
	{
		// The stored value for the account is read first as a serialized secret; if it cannot be
		// parsed that way, it becomes the input for the password.
		String key = getEncryptedSecret(context, account);
		UserCredentialsSecret secret;
		try
		{
			// first try to restore the stored secret
			secret = new UserCredentialsSecret(key);
			secret.load(context);
		}
		catch (IllegalArgumentException e)
		{
			// not a stored secret - build it from the user data and the stored value

			AccountManager accountManager = AccountManager.get(context);
			// This branch depends on the constructor throwing IllegalArgumentException for a value
			// that is not a stored secret. The username then comes from the account's USER entry,
			// which is null if it was never set.
			String username = accountManager.getUserData(account, "USER");
			// The stored value is passed through the encrypt helper, and the result becomes the
			// secret's password.
			String encryptedPassword = ObfuscatorLoader.INSTANCE.encrypt(context,  null, key);
			secret = new UserCredentialsSecret(context, username, encryptedPassword,  null);
		}
		return secret;
	}

}
