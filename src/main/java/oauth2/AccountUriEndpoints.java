package oauth2;

import java.net.URI;

/**
 * The {@link OAuth2Endpoints} given by the account's token type uri itself:
 * {@code oauth2:<authorization endpoint>#token=<token endpoint>&client_id=<client id>&scope=<scope>}, the fragment
 * values url-encoded.
 */
public class AccountUriEndpoints implements OAuth2Endpoints
{
	@Override
	public URI getAuthorizationEndpoint(URI accountUri)
	{
		return URI.create(accountUri.getSchemeSpecificPart());
	}


	@Override
	public URI getTokenEndpoint(URI accountUri)
	{
		String token = new QueryParser(accountUri.getRawFragment()).getParameter("token");
		return token == null ? getAuthorizationEndpoint(accountUri).resolve("token") : URI.create(token);
	}


	@Override
	public String getClientId(URI accountUri)
	{
		return new QueryParser(accountUri.getRawFragment()).getParameter("client_id");
	}
}
