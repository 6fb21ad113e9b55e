// Stands in for the OAuth2 client library's basic client: the given provider endpoints, client credentials and
// redirect URI.
package oauth;

import java.net.URI;

import mappers.Mapper;

public final class DavSession implements EntityProvider
{
	private final EndpointUris endpoints;
	private final Credentials credentials;
	private final Mapper redirectUri;


	public DavSession(EndpointUris endpoints, Credentials credentials, Mapper redirectUri)
	{
		this.endpoints = endpoints;
		this.credentials = credentials;
		this.redirectUri = redirectUri;
	}


	@Override
	public EndpointUris endpoints()
	{
		return endpoints;
	}


	@Override
	public Credentials credentials()
	{
		return credentials;
	}


	@Override
	public URI redirectUri()
	{
		return redirectUri.uri();
	}
}
