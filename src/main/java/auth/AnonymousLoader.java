/*
 * Authenticates accounts that have no credentials: the returned HttpClientAuthenticator leaves the
 * client untouched and offers no auth scheme factory, so it adds no Authorization header.
 */
package auth;

import android.content.Context;
import android.net.Uri;

import httpauth.HttpClientAuthenticator;

import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.dmfs.android.authenticator.secrets.AnonymousAuthToken;

/**
 * Sends no credentials: the client is left as it is.
 */
public class AnonymousLoader extends SyncAuthenticator<AnonymousAuthToken>
{
	public AnonymousLoader(AnonymousAuthToken token, Uri uri)
	{
		super(token, uri);
	}


	@Override
	public HttpClientAuthenticator httpAuthenticator(Context context)
	{
		return new HttpClientAuthenticator()
		{
			@Override
			public void configure(AbstractHttpClient client)
			{
				// no credentials
			}


			// Null here means this authenticator brings no auth scheme of its own.
			@Override
			public AuthSchemeFactory getAuthSchemeFactory()
			{
				return null;
			}
		};
	}
}
