package setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;

import java.util.List;

import org.dmfs.android.authenticator.AuthenticationService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.taltevel.auerswald.R;

import testutil.AuthenticatorResponse;
import testutil.SyncFramework;


/**
 * Does Android's part of adding an account: asks the app's authenticator service for a new account, starts the screen it answers with, and
 * follows the setup intent to the setup activity that handles the account kind.
 */
final class SetupFlow
{
	private SetupFlow()
	{
	}


	/**
	 * Calls addAccount on the authenticator service's binder, as the account manager does.
	 *
	 * @return The intent it answers with.
	 */
	static Intent addAccount() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// the sync adapters the manifest declares, as the sync framework knows them
		SyncFramework.registerAdapters(app);
		shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
		AuthenticationService service = Robolectric.buildService(AuthenticationService.class).create().get();
		IBinder binder = service.onBind(new Intent("android.accounts.AccountAuthenticator"));
		AuthenticatorResponse response = new AuthenticatorResponse();
		IAccountAuthenticator.Stub.asInterface(binder).addAccount(response, app.getString(R.string.account_type), null, null, new Bundle());
		assertNull(response.error, response.error);
		assertNotNull("addAccount answered", response.result);
		Intent intent = response.result.getParcelable(AccountManager.KEY_INTENT);
		assertNotNull("addAccount answers with an intent", intent);
		return intent;
	}


	/**
	 * From the addAccount intent to the setup activity with the given class name: starts the screen addAccount answered with, takes the setup
	 * intent it sends and starts the activity the system resolves it to.
	 */
	static ActivityController<? extends Activity> startSetup(String activityClass) throws Exception
	{
		Intent addIntent = addAccount();
		Activity chooser = Robolectric.buildActivity(Class.forName(addIntent.getComponent().getClassName()).asSubclass(Activity.class), addIntent)
			.setup().get();
		Intent setupIntent = shadowOf(chooser).getNextStartedActivityForResult().intent;
		assertEquals("org.dmfs.authenticator.action.SETUP_ACCOUNT", setupIntent.getAction());

		List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(setupIntent, 0);
		for (ResolveInfo handler : handlers)
		{
			if (handler.activityInfo.name.equals(activityClass))
			{
				Intent intent = new Intent(setupIntent).setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
				return Robolectric.buildActivity(Class.forName(activityClass).asSubclass(Activity.class), intent).setup();
			}
		}
		throw new AssertionError(activityClass + " does not handle " + setupIntent);
	}


	/**
	 * Runs the main looper until the activity starts another one for a result (or the given condition holds), while the login runs on its own
	 * thread.
	 */
	static Intent awaitStartedForResult(Activity activity, long timeoutMillis)
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end)
		{
			ShadowLooper.idleMainLooper();
			org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
			if (next != null)
			{
				return next.intent;
			}
			sleep();
		}
		throw new AssertionError("no activity started");
	}


	/**
	 * Runs the main looper until the condition holds.
	 */
	static void await(java.util.concurrent.Callable<Boolean> condition, long timeoutMillis) throws Exception
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end)
		{
			ShadowLooper.idleMainLooper();
			if (condition.call())
			{
				return;
			}
			sleep();
		}
		throw new AssertionError("timed out");
	}


	private static void sleep()
	{
		try
		{
			Thread.sleep(50);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}
}
