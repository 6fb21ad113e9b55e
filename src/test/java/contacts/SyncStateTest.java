package contacts;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.content.ContentResolver;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dmfs.android.provider.addressbooks.AddressBookEditor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.contacts.ContactSourcesProcedure;
import app.sync.AccountSyncState;
import hosts.ContactsProvider;


/**
 * The sync state row of an address-book account is shared: the address book's values and the contact sources are written by
 * different codecs, and a write of one keeps the other.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncStateTest
{
	@Test
	public void writersKeepEachOthersValues() throws Exception
	{
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Account book = new Account("book", "addressbook");

		AccountSyncState state = new AccountSyncState(resolver, book);
		state.setOptions(ContactSourcesProcedure.DEFAULT_OPTIONS);
		state.put(ContactSourcesProcedure.KNOWN_SOURCES, Arrays.asList("a", "b"));
		state.flush(ContactSourcesProcedure.DEFAULT_OPTIONS, true);

		// the address book's editor knows nothing of contact sources
		AddressBookEditor editor = new AddressBookEditor(resolver, book);
		editor.putString("_id", "7");
		editor.save();

		assertEquals("7", new AddressBookEditor(resolver, book).getString("_id"));
		AccountSyncState sources = new AccountSyncState(resolver, book);
		sources.setOptions(ContactSourcesProcedure.DEFAULT_OPTIONS);
		List<String> result = new ArrayList<String>();
		for (String source : sources.sourcesFor(ContactSourcesProcedure.KNOWN_SOURCES))
		{
			result.add(source);
		}
		assertEquals(Arrays.asList("a", "b"), result);
	}
}
