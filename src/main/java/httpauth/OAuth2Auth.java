/*
 * Configures an HttpClient for Bearer authentication. configure replaces the client's scheme
 * registry with one holding only "Bearer", installs a target handler that prefers it, and sets
 * Bearer credentials carrying the token's access token for any host, port and realm. Registry,
 * preference list and handler are static and shared by every instance.
 */
package httpauth;

import java.util.Arrays;
import java.util.List;

import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;

import bearer.BearerAuthScheme;
import bearer.BearerCredentials;

public class OAuth2Auth implements HttpClientAuthenticator
{
	private final static BearerAuthScheme scheme = new BearerAuthScheme();
	private final static AuthSchemeRegistry schemeRegistry = new AuthSchemeRegistry();
	private final static List<String> authPreferences = Arrays.asList("Bearer");
	private final static AuthenticationHandler authHandler = new PreferredTargetAuthHandler(authPreferences);

	static
	{
		// Runs once at class load, before configure can hand the registry to a client.
		schemeRegistry.register("Bearer", scheme);
	}

	private OAuth2AuthToken token;


	public OAuth2Auth(OAuth2AuthToken token)
	{
		this.token = token;
	}


	@Override
	public AuthSchemeFactory getAuthSchemeFactory()
	{
		return scheme;
	}


	@Override
	public void configure(AbstractHttpClient client)
	{
		// Other schemes are dropped from the client, so only Bearer challenges can be answered.
		client.setAuthSchemes(schemeRegistry);
		client.setTargetAuthenticationHandler(authHandler);

		CredentialsProvider credProvider = new BasicCredentialsProvider();
		// The access token is read once here; the credentials keep that string for as long as the
		// provider is in use.
		credProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM),
			new BearerCredentials(token.getAccessToken()));

		client.setCredentialsProvider(credProvider);
	}

}
