/*
 * Copies the device's own contacts into one account through CopyWorkerService, then checks the
 * copied rows and the service's copy records. Each test starts from the two contacts that setUp
 * writes into a fresh ContactsProvider registered under the contacts authority. runService starts
 * the service with an action intent and polls the copy records from ContactsHelper until the work
 * has begun. It then waits a fixed extra time and destroys the service. targetData and copyRecords
 * read the results back.
 */
package copy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import contacts.copy.AccountLister;
import helper.ContactsHelper;
import hosts.ContactsProvider;

import org.dmfs.android.contactutils.service.CopyWorkerService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CopyContactsTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Destination of the copy. targetData matches its rows by account name only, while the
	 * raw-contact check in the first test matches the type as well.
	 */
	private final Account target = new Account("alice", "org.dmfs.caldav.account");
	private ContentResolver resolver;


	@Before
	public void setUp()
	{
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		resolver = context.getContentResolver();
		addLocalContact(resolver, "Ann Smith", "+49 30 1234");
		addLocalContact(resolver, "Bob Jones", "+49 30 5678");
	}


	/**
	 * A contact of the device (no account) with a name and a phone number, as the contacts app adds it.
	 */
	static void addLocalContact(ContentResolver resolver, String name, String phone)
	{
		// The new raw contact's id is the last path segment of the returned URI. Both data rows
		// below point to it, so every contact yields exactly two data rows.
		long id = Long.parseLong(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()).getLastPathSegment());
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, id);
		values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.DISPLAY_NAME, name);
		resolver.insert(Data.CONTENT_URI, values);
		values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		// The same values are reused for the phone row so that the raw contact id carries over.
		// Only the type and the DATA1 value change, since DISPLAY_NAME and Phone.NUMBER are both
		// the DATA1 column.
		values.remove(StructuredName.DISPLAY_NAME);
		values.put(Phone.NUMBER, phone);
		resolver.insert(Data.CONTENT_URI, values);
	}


	private void runService(Intent intent) throws InterruptedException
	{
		ServiceController<CopyWorkerService> controller = Robolectric.buildService(CopyWorkerService.class, intent).create();
		controller.startCommand(0, 1);
		// the service works off its tasks on its own thread, one after the other
		for (int i = 0; i < 100 && copyRecords(false) + copyRecords(true) == 0 && intent.getAction().equals("insert_records"); ++i)
		{
			// Waits in 50 ms steps, at most 100 rounds or about 5 s, until any copy record exists.
			// For any action but insert_records the last condition fails and there is no waiting;
			// if no record ever appears, the full 5 s pass.
			Thread.sleep(50);
		}
		// Gives the service thread a fixed extra time after the first record shows up, then runs
		// what was posted to the main looper.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// the service has stopped itself; Android destroys it then
		controller.destroy();
	}


	private int copyRecords(boolean copied)
	{
		ContactsHelper helper = new ContactsHelper(context);
		helper.open();
		// Counts the records whose copied flag matches the argument. The helper is opened and
		// closed around every count.
		int count = helper.getCopyRecordCount(copied, false);
		helper.close();
		return count;
	}


	private Cursor targetData()
	{
		// Rows are ordered by DATA1, so names and numbers sort together as text. A '+' comes
		// before letters, which makes "+49 30 1234" the first row in the first test.
		return resolver.query(Data.CONTENT_URI, new String[] { Data.MIMETYPE, Data.DATA1 }, RawContacts.ACCOUNT_NAME + " = ?",
			new String[] { target.name }, Data.DATA1);
	}


	@Test
	public void copiesTheSelectedAccountsContactsAndCleansUp() throws Exception
	{
		runService(new Intent("insert_records").putExtra("source_accounts", new Account[] { AccountLister.LOCAL_ACCOUNT })
			.putExtra("destination_account", target));

		Cursor raw = resolver.query(RawContacts.CONTENT_URI, null, RawContacts.ACCOUNT_NAME + " = ? AND " + RawContacts.ACCOUNT_TYPE + " = ?",
			new String[] { target.name, target.type }, null);
		// Two raw contacts and four data rows: one name row and one phone row per copied contact.
		assertEquals(2, raw.getCount());
		raw.close();
		Cursor data = targetData();
		assertEquals(4, data.getCount());
		data.moveToFirst();
		assertEquals("+49 30 1234", data.getString(1));
		data.close();
		// Both copies are recorded as done, and the cleanup run that follows must remove these
		// records.
		assertEquals(2, copyRecords(true));

		runService(new Intent("cleanup"));
		assertEquals(0, copyRecords(true));
	}


	@Test
	public void copiesNothingWithoutSelection() throws Exception
	{
		runService(new Intent("insert_records").putExtra("source_accounts", new Account[0]).putExtra("destination_account", target));
		Cursor data = targetData();
		// With an empty source array, no row reaches the target account.
		assertEquals(0, data.getCount());
		data.close();
	}
}
