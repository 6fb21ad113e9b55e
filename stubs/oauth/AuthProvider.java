// Stands in for the OAuth2 client library's interactive grant: the URL to show the user, and, once the provider has
// redirected back, the grant state that makes the token request (Factory, serializable so it can be posted and kept).
package oauth;

import java.io.Serializable;
import java.net.URI;

public interface AuthProvider extends Serializable
{
	URI authorizationUrl();


	Factory withRedirect(URI redirect);


	interface Factory extends Serializable
	{
		ExtendedProperty create(EntityProvider client);
	}
}
