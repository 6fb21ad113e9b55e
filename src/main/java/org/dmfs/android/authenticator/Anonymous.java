/*
 * Supplies sync access without credentials: every token, secret and loader it returns is built new
 * from the context alone, whatever account or stored secret is passed in, and each loader pairs
 * such a token with the inherited uri.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;

import auth.AnonymousLoader;
import auth.SecretStore;
import auth.SyncAuthenticator;

import org.dmfs.android.authenticator.secrets.AnonymousAuthToken;
import org.dmfs.android.authenticator.secrets.AnonymousSecret;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.StoredSecret;

import res.Strings;

/**
 * No authentication (token type <code>anonymous:</code>), e.g. for public calendar feeds.
 */
public class Anonymous extends SecretStore
{
	private final String accountType;


	public Anonymous(Context context, Uri uri)
	{
		super(context, uri);
		// Read once from the string resource, so getAccountType returns the same value for the
		// life of this store.
		accountType = context.getString(Strings.account_type);
	}


	@Override
	protected AuthToken getAuthToken(Context context, Account account)
	{
		return new AnonymousAuthToken(context);
	}


	@Override
	protected AuthToken tokenFromSecret(Context context, StoredSecret secret)
	{
		return new AnonymousAuthToken(context);
	}


	@Override
	public SyncAuthenticator<? extends AuthToken> getSyncAuthenticator(Context context, AuthToken token)
	{
		// The token must be an AnonymousAuthToken; any other type makes the cast throw
		// ClassCastException.
		return new AnonymousLoader((AnonymousAuthToken) token, uri);
	}


	@Override
	public SyncAuthenticator<? extends AuthToken> getSyncAuthenticatorForSecret(Context context, StoredSecret secret)
	{
		// The secret is ignored, since an anonymous token needs nothing from it.
		return new AnonymousLoader(new AnonymousAuthToken(context), uri);
	}


	@Override
	public SyncAuthenticator<? extends AuthToken> loadSyncAuthenticator(Context context, Account account)
	{
		return new AnonymousLoader(new AnonymousAuthToken(context), uri);
	}


	@Override
	public String getAccountType(Context context)
	{
		return accountType;
	}


	@Override
	public StoredSecret getSecret(Context context, Account account)
	{
		return new AnonymousSecret(context);
	}
}
