package app.discovery;

import org.dmfs.android.authenticator.secrets.StoredSecret;


/**
 * What the user entered to log in: the e-mail address, the secret and the token type ("password:", ...) the secret is for.
 */
public final class LoginInfo
{
	public final String email;
	public final StoredSecret secret;
	public final String authType;


	public LoginInfo(String email, StoredSecret secret, String authType)
	{
		this.email = email;
		this.secret = secret;
		this.authType = authType;
	}
}
