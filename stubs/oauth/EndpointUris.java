// Stands in for the OAuth2 client library's authorization provider: the authorization endpoint (endpointUri), the
// token endpoint (authUri) and the lifetime of tokens whose response names none.
package oauth;

import java.io.Serializable;
import java.net.URI;

import durations.Timeouts;

public final class EndpointUris implements Serializable
{
	private final URI endpointUri;
	private final URI authUri;
	private final Timeouts defaultTokenTtl;


	public EndpointUris(URI endpointUri, URI authUri, Timeouts defaultTokenTtl)
	{
		this.endpointUri = endpointUri;
		this.authUri = authUri;
		this.defaultTokenTtl = defaultTokenTtl;
	}


	/**
	 * The authorization endpoint.
	 */
	public URI endpointUri()
	{
		return endpointUri;
	}


	/**
	 * The token endpoint.
	 */
	public URI authUri()
	{
		return authUri;
	}


	public Timeouts defaultTokenTtl()
	{
		return defaultTokenTtl;
	}
}
