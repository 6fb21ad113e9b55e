package app.discovery;

import android.accounts.AuthenticatorException;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import app.provider.Handler2;
import auth.AuthTokenException;


/**
 * Finds the services of an e-mail address.
 */
public interface Discoverer
{
	/**
	 * @return The name of the provider of the address's domain, or null if no handler knows it.
	 */
	String getProviderName(String emailAddress);


	/**
	 * Runs the discovery handlers with the credentials of the future (if any) and notifies the listener.
	 */
	void discover(AuthFuture authFuture, Handler2.Listener listener) throws InterruptedException, TimeoutException, AuthenticatorException,
		IOException, AuthTokenException;


	/**
	 * @return The domain of the address, or null if it has none.
	 */
	String getDomain(String emailAddress);
}
