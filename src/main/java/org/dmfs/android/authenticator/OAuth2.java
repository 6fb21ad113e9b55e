/*
 * Handles OAuth2 refresh tokens for accounts whose uri identifies the service. An OAuth2Endpoints
 * implementation is named in a string resource and created by reflection. It supplies the
 * authorization endpoint, the token endpoint and the client id for createRequest. getSecret yields
 * an OAuth2Secret holding a refresh token. tokenFromSecret sends that token through a new
 * OAuth2Request and wraps the resulting access token and expiry in an OAuth2AuthToken for
 * OAuth2Loader.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import oauth2error.OAuth2Exception;
import oauth2error.OAuth2ProtocolException;

import java.io.IOException;
import java.net.URI;

import auth.AuthTokenException;
import auth.OAuth2Loader;
import auth.SecretStore;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.android.authenticator.secrets.StoredSecret;

import org.dmfs.obfuscation.ObfuscatorLoader;

import oauth2.OAuth2Endpoints;
import oauth2.OAuth2Request;
import oauth2.QueryParser;

import res.Strings;

public class OAuth2 extends SecretStore
{
	/**
	 * The {@link OAuth2Endpoints} implementation providing the endpoints and the client id.
	 */
	private OAuth2Endpoints provider;
	private final String accountType;


	public OAuth2(Context context, Uri uri) throws ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		super(context, uri);
		provider = createProvider(context);
		accountType = context.getString(Strings.account_type);
	}


	private static OAuth2Endpoints createProvider(Context context) throws ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		// The constructor fails in these cases: the named class is missing, it cannot be accessed
		// or instantiated, or it does not implement OAuth2Endpoints. The last case fails with
		// ClassCastException.
		return (OAuth2Endpoints) Class.forName(context.getString(Strings.oauth2_provider_class)).newInstance();
	}


	@Override
	protected AuthToken getAuthToken(Context context, Account account) throws AuthTokenException
	{
		return tokenFromSecret(context, getSecret(context, account));
	}


	@Override
	public String getAccountType(Context context)
	{
		return accountType;
	}


	protected AuthToken tokenFromSecret(Context context, StoredSecret secret) throws AuthTokenException
	{
		if (!(secret instanceof OAuth2Secret))
		{
			throw new IllegalArgumentException("invalid secret type " + secret.getTypeName());
		}
		// Each call builds a new request, so no state carries over between token refreshes.
		OAuth2Request request = createRequest();
		try
		{
			request.setRefreshToken(((OAuth2Secret) secret).getRefreshToken());
			// getAccessToken performs the refresh. The expiry is stored as an absolute time by
			// adding getExpiresIn to the current clock; for example, a clock of 1000 and an expiry
			// of 3600 store 4600.
			return new OAuth2AuthToken(context, request.getAccessToken(), System.currentTimeMillis() + request.getExpiresIn(),
				null, null);
		}
		catch (OAuth2ProtocolException e)
		{
			// All three failure kinds become AuthTokenException carrying only the message; the
			// original exception is not kept as the cause.
			throw new AuthTokenException(e.getMessage());
		}
		catch (OAuth2Exception e)
		{
			throw new AuthTokenException(e.getMessage());
		}
		catch (IOException e)
		{
			throw new AuthTokenException(e.getMessage());
		}
	}


	@Override
	public OAuth2Loader loadSyncAuthenticator(Context context, Account account) throws AuthenticatorException, IOException, AuthTokenException
	{
		return new OAuth2Loader(context, account, uri);
	}
	
	
	@Override
	public OAuth2Loader getSyncAuthenticator(Context context, AuthToken token)
	{
		return new OAuth2Loader((OAuth2AuthToken)token, uri);
	}
	
	
	@Override
	public OAuth2Loader getSyncAuthenticatorForSecret(Context context, StoredSecret secret) throws AuthTokenException
	{
		return new OAuth2Loader((OAuth2AuthToken)tokenFromSecret(context, secret), uri);
	}


	public OAuth2Request createRequest()
	{
		// The Android Uri is converted to java.net.URI because the provider takes that type; all
		// three provider lookups use the same account uri.
		URI accountUri = URI.create(uri.toString());

		OAuth2Request request = new OAuth2Request(accountUri, provider.getAuthorizationEndpoint(accountUri), provider.getTokenEndpoint(accountUri));

		request.setClientId(provider.getClientId(accountUri));

		return request;
	}


	@Override
	public OAuth2Secret getSecret(Context context, Account account)
	{
		String key = getEncryptedSecret(context, account);
		OAuth2Secret refreshToken;
		try
		{
			// The constructor throws IllegalArgumentException when the stored value is not a
			// serialized secret, and that selects the fallback below.
			refreshToken = new OAuth2Secret(key);
			refreshToken.load(context);
		}
		catch (IllegalArgumentException e)
		{
			// not a stored secret - build it from the stored value and the account uri
			refreshToken = new OAuth2Secret(context, ObfuscatorLoader.INSTANCE.encrypt(context,  null, key),
				uri.getSchemeSpecificPart(), new QueryParser(uri.getEncodedFragment()).getParameter("scope"));
		}
		// Either path yields a secret. In the fallback, the refresh token is the stored value
		// passed through encrypt, and the uri's scheme-specific part fills the next field. The
		// scope is read from the fragment's query-style parameters, so a fragment of
		// scope=calendar yields calendar.
		return refreshToken;
	}

}
