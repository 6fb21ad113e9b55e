/*
 * Tests the password re-entry flow against a local Radicale server whose user has a different
 * password from the stored old one. addAccount creates the account as the setup would, with the
 * url under a key that depends on the account's kind. enterPassword opens the dispatch activity
 * from the notice's intent, follows the screen it starts and presses OK with a password. One test
 * runs a calendar sync to get the notice. The others check that an accepted password replaces the
 * stored one, for an address-book account and for a calendar account with provider data. The last
 * checks that a refused password leaves the stored one as old.
 */
package setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.widget.EditText;

import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.caldav.syncadapter.SyncService;
import org.dmfs.draterix.authenticator.PasswordQuery;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import com.android.calendar.CalendarProviderStandIn;
import com.taltevel.auerswald.R;
import com.taltevel.smoothsetup.SmoothUpdateAuthDispatchActivity;

import auth.SecretStore;
import testutil.Radicale;
import testutil.SyncFramework;


/**
 * Re-entering the password of an account whose stored password the server refuses: the sync posts the sign-in notice, whose intent leads
 * through the authenticator to the password query of the account's kind, which checks the new password with the server and stores it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CredentialsUpdatingAccountManager.class)
public class PasswordQueryTest
{
	private Radicale radicale;
	private Context context;
	private Account account;


	@Before
	public void setUp() throws Exception
	{
		radicale = Radicale.start();
		context = RuntimeEnvironment.getApplication();
		// Grants the application the account-manager permission for the account calls the flow
		// makes.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
		// the account service the calendar password query asks for the account's server
		System.setProperty("robolectric.bindRealServices", "true");
	}


	@After
	public void tearDown()
	{
		// Cleared after each test, so later tests in the same run do not bind real services.
		System.clearProperty("robolectric.bindRealServices");
		radicale.close();
	}


	/**
	 * An account as the setup leaves it, its password since changed on the server.
	 */
	private void addAccount(String url, String urlKey)
	{
		// Every test uses the same account name, pwq, of the main account type.
		account = new Account("pwq", context.getString(R.string.account_type));
		Bundle userData = new Bundle();
		// The url is set both under URL and under the kind's key: HOST for a calendar account,
		// address_book_url for an address-book one.
		userData.putString("URL", url);
		userData.putString(urlKey, url);
		userData.putString("USER", radicale.user);
		userData.putString("authtoken_type", "password:");
		// The stored password is the string form of a credentials secret holding old. The server
		// refuses it, so the sync fails, and storedPassword starts from old.
		AccountManager.get(context).addAccountExplicitly(account, new UserCredentialsSecret(context, radicale.user, "old", null).toString(), userData);
	}


	private String storedPassword()
	{
		// Reads the secret through the store chosen by the token type and returns its password.
		return ((UserCredentialsSecret) SecretStore.forTokenType(context, "password:").getSecret(context, account)).getPassword();
	}


	/**
	 * Opens the notice's intent and the screen the authenticator answers with, and enters the password there.
	 */
	private PasswordQuery enterPassword(String queryClass, String password) throws Exception
	{
		Intent notice = new Intent(context, SmoothUpdateAuthDispatchActivity.class).putExtra("account", account);
		// setup runs the activity through create and resume, by which point the dispatch has
		// started the next screen.
		Activity dispatch = Robolectric.buildActivity(SmoothUpdateAuthDispatchActivity.class, notice).setup().get();
		Intent query = shadowOf(dispatch).getNextStartedActivity();
		// The caller passes the query class it expects for the account's kind, and the test fails
		// if another screen starts.
		assertEquals(queryClass, query.getComponent().getClassName());

		// The started intent builds that class, narrowed to PasswordQuery so that onOkClick can be
		// called.
		PasswordQuery activity = Robolectric.buildActivity(Class.forName(queryClass).asSubclass(PasswordQuery.class), query).setup().get();
		((EditText) activity.findViewById(R.id.password)).setText(password);
		// the OK button's onClick
		activity.onOkClick(null);
		return activity;
	}


	@Test
	public void refusedPasswordInSyncPostsSignInNotice() throws Exception
	{
		// A calendar account with the old password, so the sync below is refused by the server.
		addAccount(radicale.createCalendar("work"), "HOST");
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType(CalendarContract.AUTHORITY, account.type, true, true) });
		SyncFramework.sync(SyncFramework.bind(SyncService.class), CalendarContract.AUTHORITY, account, new Bundle());

		Notification notice = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(78979);
		assertEquals(context.getString(R.string.sync_authentication_error), shadowOf(notice).getContentTitle().toString());
		// The content intent leads to the dispatch activity with the account as an extra, the same
		// intent enterPassword builds.
		Intent next = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(SmoothUpdateAuthDispatchActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(account, next.getParcelableExtra("account"));
	}


	@Test
	public void reenteredPasswordIsStored() throws Exception
	{
		addAccount(radicale.createAddressBook("contacts"), "address_book_url");
		final PasswordQuery activity = enterPassword("org.dmfs.draterix.authenticator.PasswordQueryActivity", radicale.password);
		// The password check finishes after the click, so the test waits up to 30 seconds for the
		// activity to finish.
		SetupFlow.await(activity::isFinishing, 30000);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// RESULT_OK, and the new password read back through the secret store, show that it was
		// stored.
		assertEquals(radicale.password, storedPassword());
	}


	@Test
	public void reenteredPasswordOfProvidedAccountIsStored() throws Exception
	{
		// an account of a provider, whose servers the account service tells
		addAccount(radicale.createCalendar("work"), "HOST");
		// The provider entry lists a single service, typed draterix, whose uri is the server's
		// user url.
		AccountManager.get(context).setUserData(account, "provider", new org.json.JSONObject().put("id", "example").put("name", "Example")
			.put("services", new org.json.JSONArray().put(new org.json.JSONObject().put("service-type", "draterix").put("uri", radicale.userUrl())))
			.toString());
		final PasswordQuery activity = enterPassword("org.dmfs.caldav.authenticator.PasswordQueryActivity", radicale.password);
		SetupFlow.await(activity::isFinishing, 30000);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(radicale.password, storedPassword());
	}


	@Test
	public void refusedPasswordIsNotStored() throws Exception
	{
		addAccount(radicale.createAddressBook("contacts"), "address_book_url");
		final PasswordQuery activity = enterPassword("org.dmfs.draterix.authenticator.PasswordQueryActivity", "wrong");
		// ProgressDialog is also an AlertDialog, so it is excluded, and the wait ends only at the
		// error dialog.
		SetupFlow.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog),
			30000);
		assertFalse(activity.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// the message for a refused password (not that of a failed connection)
		assertEquals(context.getString(R.string.login_failed_code_401),
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// The stored password is still old after the refusal.
		assertEquals("old", storedPassword());
	}
}
