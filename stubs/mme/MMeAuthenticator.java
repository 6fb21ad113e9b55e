// Stand-in for the client of the iCloud-style sign-in service that trades a user name and password for consumer
// credentials. The sign-in service itself is not rebuilt: this plain stand-in has no service to ask, so every exchange
// is refused with an MMeAuthException, and callers go on with the plain user name and password.
package mme;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.auth.AuthenticationException;

import auth.ConsumerCredentials;

public final class MMeAuthenticator
{
	private MMeAuthenticator()
	{
	}


	public static ConsumerCredentials getConsumerCredentials(String username, String password, String refreshToken, String altDsId)
		throws AuthenticationException, NoSuchAlgorithmException, KeyStoreException, MMeAuthException
	{
		throw new MMeAuthException("no sign-in service to exchange the credentials of " + username);
	}
}
