/*
 * Implements the Bearer scheme for Apache HttpClient: processChallenge accepts a challenge value
 * starting with Bearer and keeps its quoted realm, then authenticate writes the access token of
 * BearerCredentials into the Authorization header. As its own factory it hands each use a fresh
 * instance, so realm and completion state are never shared.
 */
package bearer;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpParams;


/**
 * The HTTP "Bearer" auth scheme (RFC 6750): sends the access token of {@link BearerCredentials} as <code>Authorization: Bearer
 * &lt;token&gt;</code>. It is its own factory.
 */
public final class BearerAuthScheme implements AuthScheme, AuthSchemeFactory
{
	private String realm;
	private boolean complete;


	@Override
	public AuthScheme newInstance(HttpParams params)
	{
		return new BearerAuthScheme();
	}


	@Override
	public void processChallenge(Header header) throws MalformedChallengeException
	{
		String value = header.getValue();
		// The check ignores case and leading spaces and compares the first six characters only.
		if (value == null || !value.trim().regionMatches(true, 0, "Bearer", 0, 6))
		{
			throw new MalformedChallengeException("not a Bearer challenge: " + value);
		}
		// For Bearer realm="example", realmStart is 7, the value starts at 14 and its closing
		// quote is at 21, giving example; without a closing quote the realm becomes null.
		int realmStart = value.indexOf("realm=\"");
		if (realmStart >= 0)
		{
			int realmEnd = value.indexOf('"', realmStart + 7);
			realm = realmEnd > realmStart ? value.substring(realmStart + 7, realmEnd) : null;
		}
		complete = true;
	}


	@Override
	public String getSchemeName()
	{
		return "Bearer";
	}


	@Override
	public String getParameter(String name)
	{
		return "realm".equalsIgnoreCase(name) ? realm : null;
	}


	@Override
	public String getRealm()
	{
		return realm;
	}


	@Override
	public boolean isConnectionBased()
	{
		return false;
	}


	@Override
	public boolean isComplete()
	{
		return complete;
	}


	@Override
	public Header authenticate(Credentials credentials, HttpRequest request) throws AuthenticationException
	{
		if (!(credentials instanceof BearerCredentials))
		{
			throw new AuthenticationException("bearer credentials expected");
		}
		return new BasicHeader("Authorization", "Bearer " + credentials.getPassword());
	}
}
