package app.discovery;

import android.net.Uri;


/**
 * The host of the login form.
 */
public interface AuthCallback
{
	/**
	 * The user has entered credentials: discover the services.
	 */
	void onAuthData(AuthFuture authFuture);


	/**
	 * Starts the account setup for the given server, or the plain setup if url is null.
	 */
	void startSetup(AuthFuture authFuture, Uri url);
}
