package bearer;

import java.security.Principal;

import org.apache.http.auth.BasicUserPrincipal;
import org.apache.http.auth.Credentials;


/**
 * An OAuth 2.0 access token as {@link Credentials} (RFC 6750).
 */
public final class BearerCredentials implements Credentials
{
	private final String accessToken;
	private final Principal principal = new BasicUserPrincipal("");


	public BearerCredentials(String accessToken)
	{
		this.accessToken = accessToken;
	}


	@Override
	public Principal getUserPrincipal()
	{
		return principal;
	}


	/**
	 * @return The access token.
	 */
	@Override
	public String getPassword()
	{
		return accessToken;
	}
}
