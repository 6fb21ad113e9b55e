package setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;

import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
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

import com.taltevel.auerswald.R;

import hosts.ContactsProvider;
import testutil.Radicale;


/**
 * Adding an account for address books, from the authenticator's addAccount to the account on the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NullTolerantAccountManager.class)
public class CardDavSetupTest
{
	private static final String SETUP = "org.dmfs.draterix.authenticator.AuthenticatorActivity";

	private Radicale radicale;
	private Context context;
	private String bookUrl;


	@Before
	public void setUp() throws Exception
	{
		radicale = Radicale.start();
		bookUrl = radicale.createAddressBook("contacts");
		context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}


	@After
	public void tearDown()
	{
		radicale.close();
	}


	private Activity fillForm(String url, String password) throws Exception
	{
		Activity activity = SetupFlow.startSetup(SETUP).get();
		((EditText) activity.findViewById(R.id.url)).setText(url);
		((EditText) activity.findViewById(R.id.username)).setText(radicale.user);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.ok_button).performClick();
		return activity;
	}


	@Test
	public void createsAccountWithAddressBook() throws Exception
	{
		Activity activity = fillForm(radicale.url(), radicale.password);

		// the one address book is taken as it is; the account name is asked for
		Intent nameRequest = SetupFlow.awaitStartedForResult(activity, 60000);
		assertEquals("org.dmfs.caldav.authenticator.GetAccountNameActivity", nameRequest.getComponent().getClassName());
		String name = nameRequest.getStringExtra("aname");
		assertEquals("test@127.0.0.1", name);
		shadowOf(activity).receiveResult(nameRequest, Activity.RESULT_OK, new Intent().putExtra("aname", name).putExtra("rw", false));

		Account account = new Account(name, context.getString(R.string.account_type));
		AccountManager accountManager = AccountManager.get(context);
		assertEquals(1, accountManager.getAccountsByType(account.type).length);
		assertEquals(bookUrl, accountManager.getUserData(account, "URL"));
		assertEquals("password:", accountManager.getUserData(account, "authtoken_type"));

		// the stored secret gives the password back
		UserCredentialsSecret secret = new UserCredentialsSecret(accountManager.getPassword(account));
		secret.load(context);
		assertEquals(radicale.password, secret.getPassword());

		// the address book is handed to the address book provider
		boolean inserted = false;
		for (ShadowContentResolver.InsertStatement insert : shadowOf(context.getContentResolver()).getInsertStatements())
		{
			if (bookUrl.equals(insert.getContentValues().getAsString("source")))
			{
				inserted = true;
				assertEquals(1, (int) insert.getContentValues().getAsInteger("synced"));
			}
		}
		assertTrue("address book inserted", inserted);

		// synced automatically and periodically
		String authority = context.getString(R.string.addressbooks_authority);
		assertTrue(ContentResolver.getSyncAutomatically(account, authority));
		// the only address book is the primary one: the address book provider lets the account itself sync contacts
		assertEquals(1, ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY));
		assertFalse(ContentResolver.getPeriodicSyncs(account, "com.android.calendar").isEmpty());
		assertTrue(activity.isFinishing());
	}


	@Test
	public void wrongPasswordShowsLoginFailed() throws Exception
	{
		final Activity activity = fillForm(radicale.url(), "wrong");

		SetupFlow.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
			&& ShadowDialog.getLatestDialog().isShowing(), 60000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView message = dialog.findViewById(android.R.id.message);
		assertEquals(context.getString(R.string.error_authentication), message.getText().toString());

		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(0, AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type)).length);
		assertFalse(activity.isFinishing());
	}


	@Test
	public void emptyServerUrlIsRefused() throws Exception
	{
		Activity activity = fillForm("", radicale.password);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();

		// no connection attempt: no progress, no error, nothing started, no account
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(0, AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type)).length);
		assertFalse(activity.isFinishing());
	}
}
