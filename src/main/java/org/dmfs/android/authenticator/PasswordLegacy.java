/*
 * Adapts the username and password store inherited from Password to accounts saved the old way,
 * giving PasswordLoader instances to sync. getSecret first tries to read the stored value as a
 * UserCredentialsSecret. Otherwise it rebuilds one from the account's USER user data, using the
 * stored value as the password. getSyncAuthenticatorForSecret turns a secret into a
 * UserCredentialsAuthToken through the inherited tokenFromSecret.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import auth.AuthTokenException;
import auth.PasswordLoader;
import auth.SyncAuthenticator;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;

import org.dmfs.obfuscation.ObfuscatorLoader;

/**
 * Provides access to accounts with username and password stored the old way.
 */
public class PasswordLegacy extends Password
{
	public PasswordLegacy(Context context, Uri uri)
	{
		super(context, uri);
	}


	@Override
	public SyncAuthenticator<? extends AuthToken> loadSyncAuthenticator(Context context, Account account) throws AuthenticatorException, IOException,
		AuthTokenException
	{
		return new PasswordLoader(context, account, uri);
	}


	@Override
	public SyncAuthenticator<? extends AuthToken> getSyncAuthenticatorForSecret(Context context, StoredSecret secret)
	{
		// The cast requires the inherited tokenFromSecret to return a UserCredentialsAuthToken;
		// any other token type throws ClassCastException.
		return new PasswordLoader((UserCredentialsAuthToken) tokenFromSecret(context, secret), uri);
	}


	@Override
	public UserCredentialsSecret getSecret(Context context, Account account)
	{
		String key = getEncryptedSecret(context, account);
		UserCredentialsSecret secret;
		try
		{
			// first try to restore the stored secret
			secret = new UserCredentialsSecret(key);
			// A value that is not a serialized secret makes the constructor throw
			// IllegalArgumentException, which selects the rebuild below. A USER entry that was
			// never set gives a null username there.
			secret.load(context);
		}
		catch (IllegalArgumentException e)
		{
			// not a stored secret - build it from the user data and the stored value

			AccountManager accountManager = AccountManager.get(context);
			String username = accountManager.getUserData(account, "USER");
			// The stored value is passed through the encrypt helper, and the result becomes the
			// rebuilt secret's password.
			String encryptedPassword = ObfuscatorLoader.INSTANCE.encrypt(context,  null, key);
			secret = new UserCredentialsSecret(context, username, encryptedPassword,  null);
		}
		return secret;
	}

}
