/*
 * Sets username and password credentials from the token for any host and port, scoped to the realm
 * given by the token's domain. The client's scheme registry and handler are left untouched, so
 * whichever schemes it already supports answer the challenge.
 */
package httpauth;

import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;

public class UserCredentialsAuth implements HttpClientAuthenticator
{
	private final static AuthSchemeFactory factory = new BasicSchemeFactory();

	private UserCredentialsAuthToken token;


	public UserCredentialsAuth(UserCredentialsAuthToken token)
	{
		this.token = token;
	}


	@Override
	public AuthSchemeFactory getAuthSchemeFactory()
	{
		return factory;
	}


	@Override
	public void configure(AbstractHttpClient client)
	{
		CredentialsProvider credProvider = new BasicCredentialsProvider();
		// A null domain equals AuthScope.ANY_REALM and matches every realm; any other value
		// matches only challenges whose realm equals it.
		credProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, token.getDomain()),
			new UsernamePasswordCredentials(token.getUsername(), token.getPassword()));
		client.setCredentialsProvider(credProvider);
	}
}
