package oauth2;

import java.net.URI;

/**
 * The endpoints and the client id of an OAuth2 provider for an account's token type uri. The implementing class is
 * named by the string resource oauth2_provider_class and needs a no-argument constructor.
 */
public interface OAuth2Endpoints
{
	public URI getAuthorizationEndpoint(URI accountUri);


	public URI getTokenEndpoint(URI accountUri);


	public String getClientId(URI accountUri);
}
