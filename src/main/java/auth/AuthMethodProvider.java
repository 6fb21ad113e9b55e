package auth;

import android.content.Context;

import httpauth.HttpClientAuthenticator;

/**
 * Provides the authenticator that configures an HTTP client for an account.
 */
public interface AuthMethodProvider
{
	HttpClientAuthenticator httpAuthenticator(Context context);
}
