/*
 * Runs the address-book account setup against a local Radicale server, with a contacts provider
 * and a pending-membership provider registered. fillForm drives the login form for all three
 * tests. The first is a full setup with two address books and a sync both ways. The second is a
 * refused password that must end at the login-failed dialog, and the third is an empty server url
 * that must start nothing. The main test goes through selection, naming, the stored secret and the
 * system account of each book. It then runs a download sync, and finally an upload of a contact
 * made on the device, forwarded from the book's account to the main account.
 */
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
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.provider.addressbooks.PrimaryAddressbookSyncService;
import org.dmfs.contacts.providers.PendingMembershipProvider;
import org.dmfs.draterix.syncadapter.MasterSyncService;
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
import testutil.HostAccountManager;
import testutil.Radicale;
import testutil.SyncFramework;
import testutil.SyncManagerState;


/**
 * Adding an account for address books, from the authenticator's addAccount to the account on the device, and the contact sync of the address
 * books it chose: into the system account the address-book provider keeps for each book, on the address-book authority.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostAccountManager.class, SyncManagerState.class })
public class CardDavSetupTest
{
	private static final String SETUP = "org.dmfs.draterix.authenticator.AuthenticatorActivity";

	private Radicale radicale;
	private Context context;
	private String bookUrl;
	// Created only by the main test, which needs a second book.
	private String workUrl;


	@Before
	public void setUp() throws Exception
	{
		radicale = Radicale.start();
		bookUrl = radicale.createAddressBook("contacts");
		context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// The pending-membership authority is built from the package name, so it follows the app's
		// id.
		Robolectric.setupContentProvider(PendingMembershipProvider.class, context.getPackageName() + ".pendingmemberships");
	}


	@After
	public void tearDown()
	{
		radicale.close();
	}


	// Starts the setup activity, enters the url, the server's user and the given password, and
	// presses OK. Later results are delivered to the returned activity. Callers wait for what
	// follows with timeouts, since its outcome comes after the click.
	private Activity fillForm(String url, String password) throws Exception
	{
		Activity activity = SetupFlow.startSetup(SETUP).get();
		((EditText) activity.findViewById(R.id.url)).setText(url);
		((EditText) activity.findViewById(R.id.username)).setText(radicale.user);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.ok_button).performClick();
		return activity;
	}


	// Finds the raw contact whose SYNC2 column holds the given UID and returns its account name.
	// The assert fails if there is no such row.
	private String rawContactAccount(String uid)
	{
		try (Cursor c = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts.ACCOUNT_NAME }, RawContacts.SYNC2 + "=?",
			new String[] { uid }, null))
		{
			assertTrue("no raw contact " + uid, c.moveToFirst());
			return c.getString(0);
		}
	}


	@Test
	public void createsAccountAndSyncsItsAddressBooks() throws Exception
	{
		workUrl = radicale.createAddressBook("work");
		// Each card is a minimal vCard 3.0; its UID is what rawContactAccount later looks up in
		// SYNC2.
		radicale.put(bookUrl + "anna.vcf", "text/vcard", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:anna\r\nFN:Anna Berg\r\nN:Berg;Anna;;;\r\nEND:VCARD\r\n");
		radicale.put(workUrl + "bert.vcf", "text/vcard", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:bert\r\nFN:Bert Koch\r\nN:Koch;Bert;;;\r\nEND:VCARD\r\n");
		Activity activity = fillForm(radicale.url(), radicale.password);

		// both address books are offered: take both; then the account name is asked for
		Intent selection = SetupFlow.awaitStartedForResult(activity, 60000);
		assertEquals("org.dmfs.dialogtoolbox.activities.MultiselectActivity", selection.getComponent().getClassName());
		// Keys 0 and 1 select both books, and the names go back as offered. Unlike the calendar
		// setup, no colors are returned.
		shadowOf(activity).receiveResult(selection, Activity.RESULT_OK, new Intent().putStringArrayListExtra("names", selection.getStringArrayListExtra(
			"names")).putIntegerArrayListExtra("keys", new ArrayList<>(Arrays.asList(0, 1))));
		Intent nameRequest = SetupFlow.awaitStartedForResult(activity, 10000);
		assertEquals("org.dmfs.caldav.authenticator.GetAccountNameActivity", nameRequest.getComponent().getClassName());
		String name = nameRequest.getStringExtra("aname");
		// The suggested name is the server user at the server's host.
		assertEquals("test@127.0.0.1", name);
		shadowOf(activity).receiveResult(nameRequest, Activity.RESULT_OK, new Intent().putExtra("aname", name).putExtra("rw", false));

		Account account = new Account(name, context.getString(R.string.account_type));
		AccountManager accountManager = AccountManager.get(context);
		assertEquals(1, accountManager.getAccountsByType(account.type).length);
		assertEquals("password:", accountManager.getUserData(account, "authtoken_type"));
		assertTrue(activity.isFinishing());

		// the stored secret gives the password back
		UserCredentialsSecret secret = new UserCredentialsSecret(accountManager.getPassword(account));
		secret.load(context);
		assertEquals(radicale.password, secret.getPassword());

		// the address-book provider keeps a system account for each book; the account's contacts sync on the address-book authority,
		// automatically and periodically
		Account contacts = new Account("contacts (" + name + ")", context.getString(R.string.addressbook_account_type));
		Account work = new Account("work (" + name + ")", contacts.type);
		// Compared as sets, so the order the account manager returns does not matter, but exactly
		// these two accounts must exist.
		assertEquals(new HashSet<>(Arrays.asList(contacts, work)), new HashSet<>(Arrays.asList(accountManager.getAccountsByType(contacts.type))));
		String authority = context.getString(R.string.addressbooks_authority);
		assertTrue(ContentResolver.getSyncAutomatically(account, authority));
		assertFalse(ContentResolver.getPeriodicSyncs(account, authority).isEmpty());
		// No periodic calendar sync is set up for this account.
		assertTrue(ContentResolver.getPeriodicSyncs(account, "com.android.calendar").isEmpty());

		// the account's contact sync: each card comes into its book's system account
		SyncFramework.sync(SyncFramework.bind(MasterSyncService.class), authority, account, new Bundle());
		assertEquals(contacts.name, rawContactAccount("anna"));
		assertEquals(work.name, rawContactAccount("bert"));

		// a contact added on the device to the work book, as the contacts app writes it
		ContentValues values = new ContentValues();
		values.put(RawContacts.ACCOUNT_NAME, work.name);
		values.put(RawContacts.ACCOUNT_TYPE, work.type);
		// Inserting a raw contact returns its uri, whose last segment is the row id that the data
		// row and the later query refer to.
		long carl = Long.parseLong(context.getContentResolver().insert(RawContacts.CONTENT_URI, values).getLastPathSegment());
		values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, carl);
		values.put(Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		values.put(CommonDataKinds.StructuredName.DISPLAY_NAME, "Carl Lenz");
		values.put(CommonDataKinds.StructuredName.GIVEN_NAME, "Carl");
		values.put(CommonDataKinds.StructuredName.FAMILY_NAME, "Lenz");
		// The display name set here is the text later searched for in the uploaded card.
		context.getContentResolver().insert(Data.CONTENT_URI, values);

		// the system's contacts sync of the book's account is handed on to the account, on the address-book authority
		Bundle upload = new Bundle();
		// The upload extra marks the request as one for local changes.
		upload.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
		// The sync of the book's account on the contacts authority is expected to request exactly
		// one sync of the main account on the address-book authority. ShadowContentResolver
		// records that request.
		SyncFramework.sync(SyncFramework.bind(PrimaryAddressbookSyncService.class), ContactsContract.AUTHORITY, work, upload);
		ShadowContentResolver.Status forwarded = ShadowContentResolver.getStatus(account, authority);
		assertEquals(1, forwarded.syncRequests);
		// Runs that forwarded sync with the extras of the recorded request.
		SyncFramework.sync(SyncFramework.bind(MasterSyncService.class), authority, account, forwarded.syncExtras);

		// Carl's card is on the server, in the work book, under his new UID
		String uid;
		// After the upload, SYNC2 of the new raw contact holds the UID given to the card, and the
		// card's file on the server is that UID plus .vcf.
		try (Cursor c = context.getContentResolver().query(Uri.withAppendedPath(RawContacts.CONTENT_URI, Long.toString(carl)),
			new String[] { RawContacts.SYNC2 }, null, null, null))
		{
			assertTrue(c.moveToFirst());
			uid = c.getString(0);
		}
		Radicale.Response card = radicale.get(workUrl + uid + ".vcf");
		assertEquals(200, card.status);
		assertTrue(card.body, card.body.contains("Carl Lenz"));
	}


	@Test
	public void wrongPasswordShowsLoginFailed() throws Exception
	{
		final Activity activity = fillForm(radicale.url(), "wrong");

		// ProgressDialog is itself an AlertDialog, so it is excluded; otherwise the progress
		// dialog shown during the check would end the wait before the error appears.
		SetupFlow.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
			&& ShadowDialog.getLatestDialog().isShowing(), 60000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView message = dialog.findViewById(android.R.id.message);
		assertEquals(context.getString(R.string.error_authentication), message.getText().toString());

		// After the refusal no selection screen has been started, no account exists and the setup
		// stays open for another try.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(0, AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type)).length);
		assertFalse(activity.isFinishing());
	}


	@Test
	public void emptyServerUrlIsRefused() throws Exception
	{
		Activity activity = fillForm("", radicale.password);
		// Runs the main looper's pending work, so anything the click posted has happened before
		// the asserts.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();

		// no connection attempt: no progress, no error, nothing started, no account
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(0, AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type)).length);
		assertFalse(activity.isFinishing());
	}
}
