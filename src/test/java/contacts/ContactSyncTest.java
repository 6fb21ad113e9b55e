/*
 * Runs two-way contact sync through the bound MasterSyncService against a real CardDAV address
 * book. The address book starts with two vCards, one with a category and one without. The first
 * sync must create raw contacts with name, email, phone and, for the categorized card, a group
 * membership. A device edit then changes the second card's phone and clears its display and family
 * names. The next sync must upload a card with the new number, no old number, the email kept and a
 * formatted name built from the given name alone.
 */
package contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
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

import com.taltevel.auerswald.R;

import app.contacts.ContactsManager;

import hosts.ContactsProvider;
import testutil.Radicale;
import testutil.SyncFramework;


/**
 * Two-way contact sync, started as the sync framework does: bind MasterSyncService and call its sync adapter for the main account.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest
{
	private Radicale radicale;
	private Context context;
	private Account account;
	private String bookUrl;
	/**
	 * The address-book authority, read from resources in setUp and used for every sync call.
	 */
	private String authority;


	@Before
	public void setUp() throws Exception
	{
		// Runs before each test, so every test gets its own server and address book; tearDown
		// closes it.
		radicale = Radicale.start();
		bookUrl = radicale.createAddressBook("contacts");
		// The first card has a home email, a mobile number and the category that later becomes a
		// contact group.
		radicale.put(bookUrl + "anna.vcf", "text/vcard", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:anna\r\nFN:Anna Berg\r\nN:Berg;Anna;;;\r\n"
			+ "EMAIL;TYPE=HOME:anna@example.org\r\nTEL;TYPE=CELL:+49 30 111\r\nCATEGORIES:Friends\r\nEND:VCARD\r\n");
		// The second card has no CATEGORIES, so it must end up with no group membership.
		radicale.put(bookUrl + "bert.vcf", "text/vcard", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:bert\r\nFN:Bert Koch\r\nN:Koch;Bert;;;\r\n"
			+ "EMAIL;TYPE=WORK:bert@example.org\r\nTEL;TYPE=WORK:+49 30 222\r\nEND:VCARD\r\n");

		context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// Both providers must be registered before the sync runs, since the adapter writes to the
		// contacts provider and to the pending-membership authority under the app's package name.
		Robolectric.setupContentProvider(PendingMembershipProvider.class, context.getPackageName() + ".pendingmemberships");

		// the sync adapters the manifest declares, as the sync framework knows them
		authority = context.getString(R.string.addressbooks_authority);
		SyncFramework.registerAdapters(context);

		Bundle userData = new Bundle();
		userData.putString("URL", bookUrl);
		// The account's URL is the address book itself, created on the server above.
		account = radicale.addAccount(context, userData);
		// the setup hands its one address book to the address-book provider, as the primary book: the account itself holds its contacts
		new ContactsManager(context, account).insertSource(bookUrl, "contacts", true, true);
	}


	@After
	public void tearDown()
	{
		radicale.close();
	}


	private void sync() throws Exception
	{
		// A sync that finishes with any error fails the test, and the result's text is shown as
		// the message.
		SyncResult result = SyncFramework.sync(SyncFramework.bind(MasterSyncService.class), authority, account, new Bundle());
		assertTrue(result.toString(), !result.hasError());
	}


	private List<String> data(long rawContactId, String mimeType, String column)
	{
		List<String> values = new ArrayList<String>();
		// Rows are selected by raw contact id and MIME type, and each value is read as a string,
		// so numeric columns such as group row ids come back as text.
		Cursor c = context.getContentResolver().query(Data.CONTENT_URI, new String[] { column }, Data.RAW_CONTACT_ID + "=? and " + Data.MIMETYPE + "=?",
			new String[] { Long.toString(rawContactId), mimeType }, null);
		while (c.moveToNext())
		{
			values.add(c.getString(0));
		}
		c.close();
		return values;
	}


	private long rawContact(String uid)
	{
		// in the primary book's system account, the account itself
		Cursor c = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, RawContacts.SYNC2 + "=? and "
			+ RawContacts.ACCOUNT_NAME + "=? and " + RawContacts.ACCOUNT_TYPE + "=?", new String[] { uid, account.name, account.type }, null);
		try
		{
			// Fails with the UID named when no row exists; if several match, the first row's id is
			// taken.
			assertTrue("no raw contact " + uid, c.moveToFirst());
			return c.getLong(0);
		}
		finally
		{
			// The finally block closes the cursor even when the assertion above throws.
			c.close();
		}
	}


	@Test
	public void syncDownAndUp() throws Exception
	{
		sync();

		ContentResolver resolver = context.getContentResolver();

		long anna = rawContact("anna");
		long bert = rawContact("bert");
		// A list's toString gives "[a, b]", so a single bracketed value proves there is exactly
		// one row with that value.
		assertEquals("[Anna Berg]", data(anna, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredName.DISPLAY_NAME).toString());
		assertEquals("[Berg]", data(anna, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredName.FAMILY_NAME).toString());
		assertEquals("[anna@example.org]", data(anna, CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Email.ADDRESS).toString());
		assertEquals("[+49 30 111]", data(anna, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER).toString());
		assertEquals("[bert@example.org]", data(bert, CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Email.ADDRESS).toString());
		assertEquals("[+49 30 222]", data(bert, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER).toString());

		// Anna is a member of the group "Friends"
		List<String> groupIds = data(anna, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, CommonDataKinds.GroupMembership.GROUP_ROW_ID);
		assertEquals(1, groupIds.size());
		// The membership stores the group's row id, which is looked up here to check the group's
		// title.
		Cursor group = resolver.query(ContactsContract.Groups.CONTENT_URI, new String[] { ContactsContract.Groups.TITLE }, ContactsContract.Groups._ID + "=?",
			new String[] { groupIds.get(0) }, null);
		assertTrue(group.moveToFirst());
		assertEquals("Friends", group.getString(0));
		group.close();
		assertTrue(data(bert, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, CommonDataKinds.GroupMembership.GROUP_ROW_ID).isEmpty());

		// a local edit (as the contacts app makes it) is uploaded
		ContentValues values = new ContentValues();
		values.put(CommonDataKinds.Phone.NUMBER, "+49 30 999");
		assertEquals(1, resolver.update(Data.CONTENT_URI, values, Data.RAW_CONTACT_ID + "=? and " + Data.MIMETYPE + "=?",
			new String[] { Long.toString(bert), CommonDataKinds.Phone.CONTENT_ITEM_TYPE }));
		// only the given name is left
		values = new ContentValues();
		values.putNull(CommonDataKinds.StructuredName.DISPLAY_NAME);
		values.putNull(CommonDataKinds.StructuredName.FAMILY_NAME);
		// The given name stays as it was, so the next sync must build the card's name from it
		// alone.
		assertEquals(1, resolver.update(Data.CONTENT_URI, values, Data.RAW_CONTACT_ID + "=? and " + Data.MIMETYPE + "=?",
			new String[] { Long.toString(bert), CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }));

		sync();

		Radicale.Response card = radicale.get(bookUrl + "bert.vcf");
		assertEquals(200, card.status);
		assertNotNull(card.body);
		assertTrue(card.body, card.body.contains("+49 30 999"));
		// The old number is gone, so the phone value was replaced rather than added beside the new
		// one.
		assertTrue(card.body, !card.body.contains("+49 30 222"));
		assertTrue(card.body, card.body.contains("bert@example.org"));
		// Matching through the line ending proves the formatted name holds the given name and
		// nothing more.
		assertTrue(card.body, card.body.contains("FN:Bert\r\n"));
	}
}
