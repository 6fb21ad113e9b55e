package addressbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.android.provider.addressbooks.AddressBookUris;
import org.dmfs.android.provider.addressbooks.AddressbookAuthenticationService;
import org.dmfs.android.provider.addressbooks.PrimaryAddressbookSyncService;
import org.dmfs.draterix.provider.AddressbookListProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import com.taltevel.auerswald.R;

import app.contacts.ContactsManager;
import hosts.ContactsProvider;
import testutil.AuthenticatorResponse;
import testutil.SyncFramework;
import testutil.SyncManagerState;


/**
 * The address books of an account: the setup adds them to the app's address book provider (found through the manifest), which makes a system
 * account for each synced one and keeps them across restarts; that account's token requests and contact syncs go to the main account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncManagerState.class)
public class AddressbookProviderTest
{
	private Context context;
	private AccountManager accountManager;
	private Account master;
	private Account work;
	private String authority;


	@Before
	public void setUp()
	{
		context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		accountManager = AccountManager.get(context);
		master = new Account("user", context.getString(R.string.account_type));
		accountManager.addAccountExplicitly(master, "secret", null);
		authority = context.getString(R.string.addressbooks_authority);

		// as the setup stores the address books it found; the unsynced one first: Robolectric delivers the account listener's calls at once
		// (not on the provider's handler), so the first insert must not add an account while the list is still empty
		ContactsManager contactsManager = new ContactsManager(context, master);
		contactsManager.insertSource("https://dav.example.org/user/private/", "Private", false, false);
		contactsManager.insertSource("https://dav.example.org/user/work/", "Work", false, true);
		work = new Account("Work (user)", context.getString(R.string.addressbook_account_type));
	}


	private List<String> rows(Cursor cursor)
	{
		List<String> rows = new ArrayList<String>();
		while (cursor.moveToNext())
		{
			rows.add(cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getString(3));
		}
		cursor.close();
		return rows;
	}


	@Test
	public void addressBooksAndRestart() throws Exception
	{
		// only the synced address book has a system account, which syncs contacts
		assertArrayEquals(new Account[] { work }, accountManager.getAccountsByType(work.type));
		assertTrue(ContentResolver.getSyncAutomatically(work, ContactsContract.AUTHORITY));

		Uri books = AddressBookUris.AddressBooksUri.addressbooksUri(authority).buildUpon().appendQueryParameter("account_name", master.name)
			.appendQueryParameter("account_type", master.type).build();
		String[] projection = { "name", "_account_name", "synced", "is_primary" };
		List<String> expected = new ArrayList<String>();
		expected.add("Private|null|0|0");
		expected.add("Work|Work (user)|1|0");
		assertEquals(expected, rows(context.getContentResolver().query(books, projection, null, null, null)));

		// the list is saved in the background; a new provider instance (a restarted app) reads it back
		File file = new File(context.getFilesDir(), "org.dmfs.android.provider.addressbook/addressbooks.xml");
		long deadline = System.currentTimeMillis() + 10000;
		while (!(file.exists() && new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8").contains("Work")))
		{
			assertTrue("address books not saved", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
		ContentProvider restarted = Robolectric.buildContentProvider(AddressbookListProvider.class).create(authority).get();
		assertEquals(expected, rows(restarted.query(books, projection, null, null, null)));
	}


	@Test
	public void tokenOfTheMainAccount() throws Exception
	{
		accountManager.setAuthToken(master, "password", "token-of-user");
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
		AddressbookAuthenticationService service = Robolectric.buildService(AddressbookAuthenticationService.class).create().get();
		AuthenticatorResponse response = new AuthenticatorResponse();
		IAccountAuthenticator.Stub.asInterface(service.onBind(new Intent("android.accounts.AccountAuthenticator"))).getAuthToken(response, work,
			"password", new Bundle());
		assertNull(response.error, response.error);
		assertEquals(master.name, response.result.getString(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals(master.type, response.result.getString(AccountManager.KEY_ACCOUNT_TYPE));
		assertEquals("token-of-user", response.result.getString(AccountManager.KEY_AUTHTOKEN));
	}


	@Test
	public void contactSyncGoesToTheMainAccount() throws Exception
	{
		PackageManager pm = context.getPackageManager();
		ComponentName component = new ComponentName(context, PrimaryAddressbookSyncService.class);

		// without a primary address book and without contacts of the account type the service switches itself off
		SyncFramework.sync(SyncFramework.bind(PrimaryAddressbookSyncService.class), ContactsContract.AUTHORITY, work, new Bundle());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(component));
		assertEquals(0, ShadowContentResolver.getStatus(master, authority, true).syncRequests);

		// with contacts of the address book account the sync is handed to the main account, on the address book authority
		pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
		ContentValues rawContact = new ContentValues();
		rawContact.put(ContactsContract.RawContacts.ACCOUNT_NAME, work.name);
		rawContact.put(ContactsContract.RawContacts.ACCOUNT_TYPE, work.type);
		context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI.buildUpon()
			.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), rawContact);
		Bundle extras = new Bundle();
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
		SyncFramework.sync(SyncFramework.bind(PrimaryAddressbookSyncService.class), ContactsContract.AUTHORITY, work, extras);
		assertEquals(1, ShadowContentResolver.getStatus(master, authority, true).syncRequests);
		assertTrue(ShadowContentResolver.getStatus(master, authority, true).syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD));

		// while that sync is pending, another contact sync adds no request
		SyncFramework.sync(SyncFramework.bind(PrimaryAddressbookSyncService.class), ContactsContract.AUTHORITY, work, new Bundle());
		assertEquals(1, ShadowContentResolver.getStatus(master, authority, true).syncRequests);
	}
}
