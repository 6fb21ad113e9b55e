// Stands in for the OAuth2 client library's client credentials: the client id and the client secret (null for a
// public client).
package oauth;

import java.io.Serializable;

public final class Credentials implements Serializable
{
	private final String user;
	private final String password;


	public Credentials(String user, String password)
	{
		this.user = user;
		this.password = password;
	}


	public String user()
	{
		return user;
	}


	public String password()
	{
		return password;
	}
}
