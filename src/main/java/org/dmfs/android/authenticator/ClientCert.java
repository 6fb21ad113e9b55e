/*
 * Supplies client-certificate credentials to the shared SecretStore flow. The stored secret for an
 * account is decoded into a ClientCertSecret. Its alias, certificate password, private key
 * password and key store type are copied into a ClientCertAuthToken. That token is wrapped in a
 * ClientCertLoader bound to the uri kept by SecretStore. The account type is read once from
 * resources at construction.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import auth.AuthTokenException;
import auth.ClientCertLoader;
import auth.SecretStore;
import auth.SyncAuthenticator;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.ClientCertAuthToken;
import org.dmfs.android.authenticator.secrets.ClientCertSecret;
import org.dmfs.android.authenticator.secrets.StoredSecret;

import res.Strings;

/**
 * Client certificate authentication.
 */
public class ClientCert extends SecretStore
{
	/**
	 * Set once in the constructor; getAccountType ignores its context argument and returns this
	 * value.
	 */
	private final String accountType;


	public ClientCert(Context context, Uri uri)
	{
		super(context, uri);
		accountType = context.getString(Strings.account_type);
	}


	@Override
	protected AuthToken getAuthToken(Context context, Account account)
	{
		// getSecret returns a secret that has already been loaded; its fields are copied into a
		// new token on every call.
		ClientCertSecret certSecret = getSecret(context, account);
		certSecret.load(context);
		return new ClientCertAuthToken(context, certSecret.getCertificateAlias(), certSecret.getCertificatePassword(), certSecret.getPrivateKeyPassword(),
			certSecret.getKeyStoreType());
	}


	@Override
	public SyncAuthenticator<? extends AuthToken> getSyncAuthenticator(Context context, AuthToken token)
	{
		// The cast assumes the token was produced by this class; any other AuthToken subtype
		// throws ClassCastException.
		return new ClientCertLoader((ClientCertAuthToken) token, uri);
	}


	@Override
	public SyncAuthenticator<? extends AuthToken> getSyncAuthenticatorForSecret(Context context, StoredSecret secret)
	{
		return new ClientCertLoader((ClientCertAuthToken) tokenFromSecret(context, secret), uri);
	}


	@Override
	public String getAccountType(Context context)
	{
		return accountType;
	}


	protected AuthToken tokenFromSecret(Context context, StoredSecret secret)
	{
		// Secrets of any other kind, such as a UserCredentialsSecret, are rejected with
		// IllegalArgumentException naming the secret's type.
		if (!(secret instanceof ClientCertSecret))
		{
			throw new IllegalArgumentException("invalid secret type " + secret.getTypeName());
		}
		ClientCertSecret certSecret = (ClientCertSecret) secret;
		return new ClientCertAuthToken(context, certSecret.getCertificateAlias(), certSecret.getCertificatePassword(), certSecret.getPrivateKeyPassword(),
			certSecret.getKeyStoreType());
	}


	@Override
	public ClientCertLoader loadSyncAuthenticator(Context context, Account account) throws AuthenticatorException, IOException, AuthTokenException
	{
		return new ClientCertLoader(context, account, uri);
	}


	@Override
	public ClientCertSecret getSecret(Context context, Account account)
	{
		// Built from the value SecretStore holds for the account, then loaded with the context
		// before being returned.
		ClientCertSecret secret =  new ClientCertSecret(getEncryptedSecret(context, account));
		secret.load(context);
		return secret;
	}
}
