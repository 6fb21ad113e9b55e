/*
 * Configures an HttpClient for the scheme named "x-mobileme-authtoken". configure replaces the
 * client's scheme registry with one holding only that scheme, installs a target handler that
 * prefers it, and supplies credentials wrapped from the token for any host, port and realm. The
 * registry, preference list and handler are static, so every instance and every client configured
 * with it shares them.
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
import org.dmfs.android.authenticator.secrets.MMeAuthToken;

import app.auth.mobileme.MobileMeAuthSchemeFactory;
import app.auth.mobileme.MobileMeCredentials;

public class MMeAuth implements HttpClientAuthenticator
{

	private final static MobileMeAuthSchemeFactory scheme = new MobileMeAuthSchemeFactory();
	/**
	 * Filled by the static block before any instance exists, so configure always installs a
	 * registry that already contains the scheme.
	 */
	private final static AuthSchemeRegistry schemeRegistry = new AuthSchemeRegistry();
	private final static List<String> authPreferences = Arrays.asList("x-mobileme-authtoken");
	/**
	 * The preference list names only this scheme, so the handler selects it among the challenged
	 * schemes.
	 */
	private final static AuthenticationHandler authHandler = new PreferredTargetAuthHandler(authPreferences);

	static
	{
		schemeRegistry.register("x-mobileme-authtoken", scheme);
	}

	private MMeAuthToken token;


	public MMeAuth(MMeAuthToken token)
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
		// Replacing the registry means the client can no longer answer challenges for any scheme
		// other than this one.
		client.setAuthSchemes(schemeRegistry);
		client.setTargetAuthenticationHandler(authHandler);

		CredentialsProvider credProvider = new BasicCredentialsProvider();
		credProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM),
			new MobileMeCredentials(token.getCredentials()));
		client.setCredentialsProvider(credProvider);
	}

}
