// Stands in for the OAuth2 client library's client: the provider's endpoints, the client's credentials and its
// redirect URI.
package oauth;

import java.io.Serializable;
import java.net.URI;

public interface EntityProvider extends Serializable
{
	EndpointUris endpoints();


	Credentials credentials();


	URI redirectUri();
}
