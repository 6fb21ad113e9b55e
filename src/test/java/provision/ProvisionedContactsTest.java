package provision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.taltevel.auerswald.R;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.contacts.providers.PendingMembershipProvider;
import org.dmfs.draterix.syncadapter.MasterSyncService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import apiserver.ProvisioningApiServer;
import app.contacts.ContactCursor;
import app.contacts.ContactsManager;
import hosts.ContactsProvider;
import testutil.Radicale;
import testutil.SyncFramework;


/**
 * An account provisioned from the provider API whose provider has a CardDAV service: the collection sync that the provisioning requests
 * gives it the server's address book, the next sync its contacts; an address book added and one deleted on the server follow.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisionedContactsTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private ProvisioningApiServer api;
	private Radicale radicale;
	private Account account;


	@Before
	public void setUp() throws Exception
	{
		// Set before anything binds, so services bound during provisioning and sync are the app's
		// real ones.
		System.setProperty("robolectric.bindRealServices", "true");
		radicale = Radicale.start();
		// The returned book URL is used as a prefix for the vCard's path.
		String bookUrl = radicale.createAddressBook("contacts");
		// The UID anna becomes the raw contact's SYNC2 value that the test looks up later.
		radicale.put(bookUrl + "anna.vcf", "text/vcard", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:anna\r\nFN:Anna Berg\r\nN:Berg;Anna;;;\r\nEND:VCARD\r\n");
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(PendingMembershipProvider.class, app.getPackageName() + ".pendingmemberships");
		SyncFramework.registerAdapters(app);

		api = new ProvisioningApiServer();
		// The provider id here must equal the account's authority below, which ties the account to
		// this provider's service.
		api.put("providers", "[{\"id\": \"com.taltevel.api:example\", \"name\": \"Example\", \"domains\": [\"example.com\"], \"services\": "
			+ "[{\"service-type\": \"draterix\", \"name\": \"Contacts\", \"uri\": \"" + radicale.userUrl() + "\"}]}]");
		api.put("accounts", "[{\"name\": \"alice@example.com\", \"authority\": \"com.taltevel.api:example\", \"username\": \"" + radicale.user
			+ "\", \"password\": \"" + radicale.password + "\", \"settings\": {}}]");
		// commit writes synchronously, so the URL is stored before the update job reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_base_url", api.uri().toString()).commit();
		// The account type comes from the app's resources, so it matches the type the provisioning
		// creates.
		account = new Account("alice@example.com", app.getString(R.string.account_type));
	}


	@After
	public void tearDown()
	{
		api.close();
		radicale.close();
		System.clearProperty("robolectric.bindRealServices");
	}


	/**
	 * The sync framework's part: runs a contact sync of the account with the given extras.
	 */
	private void sync(Bundle extras) throws Exception
	{
		// SyncFramework.bind creates MasterSyncService, and sync runs one sync of the addressbooks
		// authority; any error in the result fails the test.
		assertTrue(!SyncFramework.sync(SyncFramework.bind(MasterSyncService.class), app.getString(R.string.addressbooks_authority), account, extras)
			.hasError());
	}


	private List<String> books()
	{
		List<String> books = new ArrayList<String>();
		// Each source reported for the account is one address book, and getSource yields its URL.
		ContactCursor book = new ContactsManager(app, account).queryAllSources();
		while (book.hasMore())
		{
			book.advance();
			books.add(book.getSource());
		}
		book.close();
		return books;
	}


	@Test
	public void addressBooksFollowTheServer() throws Exception
	{
		// The provisioning happens in this job, and it leaves a sync request recorded for the
		// account.
		AccountUpdateJobTest.runJob();

		// the provisioning asks for the collection sync
		Bundle requested = ShadowContentResolver.getStatus(account, app.getString(R.string.addressbooks_authority)).syncExtras;
		assertTrue(requested.getBoolean("org.dmfs.SYNC_COLLECTIONS"));
		// The requested extras are replayed unchanged, so this is exactly the sync provisioning
		// asked for.
		sync(requested);
		// At this point only the book created in setUp exists on the server.
		assertEquals("[" + radicale.userUrl() + "contacts/]", books().toString());

		// the next sync brings the book's contacts
		sync(new Bundle());
		ContactCursor book = new ContactsManager(app, account).queryAllSources();
		book.advance();
		// The raw contacts belong to the book's own account, so Anna is looked up under that
		// account name rather than the provisioned one.
		Account bookAccount = book.getAccount();
		book.close();
		Cursor anna = app.getContentResolver().query(RawContacts.CONTENT_URI, null, RawContacts.SYNC2 + "=? and " + RawContacts.ACCOUNT_NAME + "=?",
			new String[] { "anna", bookAccount.name }, null);
		// Exactly one row is expected; a second would mean the vCard was inserted twice.
		assertEquals(1, anna.getCount());
		anna.close();

		// a book added and the first one deleted on the server, then the collections screen's sync
		radicale.createAddressBook("work");
		// The path is built from the user name and matches the userUrl + "contacts/" book listed
		// above.
		assertEquals(200, radicale.request("DELETE", "/" + radicale.user + "/contacts/", null, null, null).status);
		Bundle collections = new Bundle();
		// This is the same flag provisioning set, so this sync again reconciles the list of books
		// with the server.
		collections.putBoolean("org.dmfs.SYNC_COLLECTIONS", true);
		sync(collections);
		// Only the new book remains, so removed collections are dropped as well as new ones added.
		assertEquals("[" + radicale.userUrl() + "work/]", books().toString());
	}
}
