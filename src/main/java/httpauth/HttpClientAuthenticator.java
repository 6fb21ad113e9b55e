/*
 * Supplies the authentication scheme factory that goes with an HttpClient configurer.
 */
package httpauth;

import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.client.AbstractHttpClient;

public interface HttpClientAuthenticator extends ClientConfigurer<AbstractHttpClient>
{
	AuthSchemeFactory getAuthSchemeFactory();
}
