/*
 * Shadows AccountManager.updateCredentials by calling the app's authenticator service in-process.
 * The authenticator's answer either carries a screen's intent, which is started from the caller's
 * activity, or is the final bundle. A final bundle is stored in a one-element array that the
 * returned future reads, and the callback is then run with that future.
 */
package setup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.util.concurrent.TimeUnit;

import org.dmfs.android.authenticator.AuthenticationService;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import testutil.HostAccountManager;


/**
 * Does the system's part of {@link AccountManager#updateCredentials}, which Robolectric lacks: asks the app's authenticator service, starts the
 * screen it answers with from the given activity and hands the screen's final result to the callback.
 */
@Implements(AccountManager.class)
public class CredentialsUpdatingAccountManager extends HostAccountManager
{
	@Implementation
	protected AccountManagerFuture<Bundle> updateCredentials(final Account account, String authTokenType, Bundle options, final Activity activity,
		final AccountManagerCallback<Bundle> callback, Handler handler)
	{
		// A one-element array so the anonymous future and the response can share the result. It
		// stays null until a final answer arrives, which is what isDone reports.
		final Bundle[] result = new Bundle[1];
		final AccountManagerFuture<Bundle> future = new AccountManagerFuture<Bundle>()
		{
			@Override
			public boolean cancel(boolean mayInterruptIfRunning)
			{
				return false;
			}


			@Override
			public boolean isCancelled()
			{
				return false;
			}


			@Override
			public boolean isDone()
			{
				return result[0] != null;
			}


			@Override
			public Bundle getResult()
			{
				return result[0];
			}


			@Override
			public Bundle getResult(long timeout, TimeUnit unit)
			{
				// Neither getResult blocks; both return null if no answer has come yet, whatever
				// the timeout.
				return result[0];
			}
		};
		try
		{
			AuthenticationService service = Robolectric.buildService(AuthenticationService.class).create().get();
			// Binds the service with the authenticator action and wraps the binder as the
			// authenticator interface, calling it directly.
			IAccountAuthenticator.Stub.asInterface(service.onBind(new Intent("android.accounts.AccountAuthenticator"))).updateCredentials(
				new IAccountAuthenticatorResponse.Stub()
				{
					@Override
					public void onResult(Bundle value)
					{
						Intent intent = value.getParcelable(AccountManager.KEY_INTENT);
						// With both an intent and an activity, the screen is started and neither
						// the result nor the callback is touched. Without an activity, the bundle
						// carrying the intent becomes the result.
						if (intent != null && activity != null)
						{
							activity.startActivity(intent);
							return;
						}
						result[0] = value;
						if (callback != null)
						{
							callback.run(future);
						}
					}


					@Override
					public void onRequestContinued()
					{
					}


					@Override
					public void onError(int errorCode, String errorMessage)
					{
						// An authenticator error fails the test at once.
						throw new AssertionError(errorMessage);
					}
				}, account, authTokenType, options);
		}
		catch (android.os.RemoteException e)
		{
			throw new AssertionError(e);
		}
		return future;
	}
}
