package contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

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
import org.robolectric.shadows.ShadowBuild;

import com.taltevel.auerswald.R;

import app.contacts.ContactSourcesProcedure;
import app.contacts.ContactsManager;
import app.sync.AccountSyncState;
import hosts.ContactsProvider;
import testutil.Radicale;
import testutil.SyncFramework;


/**
 * On Samsung devices each contact sync remembers the source ids of the address book's raw contacts in the account's sync state; a raw
 * contact that vanished behind the app's back comes back as a deleted one, so the next sync deletes its card on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSourcesTest
{
	private Radicale radicale;
	private Context context;
	private Account account;
	private String bookUrl;


	@Before
	public void setUp() throws Exception
	{
		ShadowBuild.setManufacturer("samsung");
		radicale = Radicale.start();
		bookUrl = radicale.createAddressBook("contacts");
		radicale.put(bookUrl + "anna.vcf", "text/vcard", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:anna\r\nFN:Anna Berg\r\nN:Berg;Anna;;;\r\nEND:VCARD\r\n");
		radicale.put(bookUrl + "bert.vcf", "text/vcard", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:bert\r\nFN:Bert Koch\r\nN:Koch;Bert;;;\r\nEND:VCARD\r\n");

		context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(PendingMembershipProvider.class, context.getPackageName() + ".pendingmemberships");
		SyncFramework.registerAdapters(context);

		Bundle userData = new Bundle();
		userData.putString("URL", bookUrl);
		account = radicale.addAccount(context, userData);
		// the setup's one address book, the primary one: the account itself holds its contacts
		new ContactsManager(context, account).insertSource(bookUrl, "contacts", true, true);
	}


	@After
	public void tearDown() throws Exception
	{
		radicale.close();
	}


	private void sync() throws Exception
	{
		SyncResult result = SyncFramework.sync(SyncFramework.bind(MasterSyncService.class), context.getString(R.string.addressbooks_authority), account,
			new Bundle());
		assertTrue(result.toString(), !result.hasError());
	}


	@Test
	public void vanishedContactIsDeletedOnServer() throws Exception
	{
		sync();

		// the sync state of the address book's system account (the account itself) holds the source ids of both raw contacts, sorted
		AccountSyncState state = new AccountSyncState(context.getContentResolver(), account);
		state.setOptions(ContactSourcesProcedure.DEFAULT_OPTIONS);
		List<String> sources = new ArrayList<String>();
		for (String source : state.sourcesFor(ContactSourcesProcedure.KNOWN_SOURCES))
		{
			sources.add(source);
		}
		assertEquals(2, sources.size());
		assertTrue(sources.get(0).compareTo(sources.get(1)) < 0);

		// Bert's raw contact vanishes without being marked deleted
		assertEquals(1, context.getContentResolver().delete(
			RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), RawContacts.SYNC2 + "=?",
			new String[] { "bert" }));

		sync();

		assertEquals(404, radicale.get(bookUrl + "bert.vcf").status);
		assertEquals(200, radicale.get(bookUrl + "anna.vcf").status);
	}
}
