package services;

import java.net.URI;

import durations.Timeouts;

import oauth.Credentials;
import oauth.EndpointUris;

import oauth2.AccountUriEndpoints;

/**
 * The {@link OAuth2Endpoints} given by the service's token type uri itself, as {@link AccountUriEndpoints} reads it; a
 * public client (no client secret) with the same local redirect URI the other OAuth2 setups use. Tokens without an
 * expiry last an hour.
 */
public final class AccountUriServiceDetails implements OAuth2Endpoints
{
	private final AccountUriEndpoints endpoints = new AccountUriEndpoints();


	@Override
	public EndpointUris endpoints(URI service)
	{
		return new EndpointUris(endpoints.getAuthorizationEndpoint(service), endpoints.getTokenEndpoint(service), new Timeouts(1, 0, 3600));
	}


	@Override
	public Credentials credentials(URI service)
	{
		return new Credentials(endpoints.getClientId(service), null);
	}


	@Override
	public URI homeUri(URI service)
	{
		return URI.create("http://localhost:7899");
	}
}
