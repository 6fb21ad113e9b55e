package copy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taltevel.auerswald.R;

import app.contacts.ContactsManager;
import hosts.ContactsProvider;

import org.dmfs.android.contactutils.gui.CopyAllContactsActivity;
import org.dmfs.android.nextsteps.ImportContactsNextStep;
import org.dmfs.android.nextsteps.NextStepsActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContentResolver.Status;

import java.util.function.BooleanSupplier;

import testutil.Radicale;
import testutil.SyncFramework;
import testutil.SyncManagerState;


/**
 * The import offered after account setup: the next step opens the copy screen, the user picks the new account and the device's contacts,
 * and once the account has synced the copy service copies both contacts into it; the next contacts sync uploads them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncManagerState.class)
public class ImportContactsFlowTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private Radicale radicale;
	private String bookUrl;
	private Account target;
	private ContentResolver resolver;


	@Before
	public void setUp() throws Exception
	{
		// bind the real copy service, as Android does for the progress screen
		System.setProperty("robolectric.bindRealServices", "true");
		radicale = Radicale.start();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(PendingMembershipProvider.class, context.getPackageName() + ".pendingmemberships");
		resolver = context.getContentResolver();
		CopyContactsTest.addLocalContact(resolver, "Ann Smith", "+49 30 1234");
		CopyContactsTest.addLocalContact(resolver, "Bob Jones", "+49 30 5678");
		// the account that the CardDAV setup has just added, with its one (primary) address book
		SyncFramework.registerAdapters(context);
		bookUrl = radicale.createAddressBook("contacts");
		Bundle userData = new Bundle();
		userData.putString("URL", bookUrl);
		target = radicale.addAccount(context, userData);
		shadowOf(AccountManager.get(context)).addAuthenticator(
			new AuthenticatorDescription(target.type, context.getPackageName(), R.string.app_name, 0, 0, 0));
		new ContactsManager(context, target).insertSource(bookUrl, "contacts", true, true);
	}


	@After
	public void tearDown()
	{
		System.clearProperty("robolectric.bindRealServices");
		radicale.close();
	}


	/**
	 * The sync framework's part: runs the requested contacts sync of the account, which its contacts sync adapter hands on to the address-book
	 * sync.
	 */
	private void syncContacts(Bundle extras) throws Exception
	{
		String addressbooks = context.getString(R.string.addressbooks_authority);
		assertTrue(!SyncFramework.sync(SyncFramework.bind(PrimaryAddressbookSyncService.class), ContactsContract.AUTHORITY, target, extras).hasError());
		Status requested = ShadowContentResolver.getStatus(target, addressbooks);
		assertTrue("no address-book sync requested", requested != null && requested.syncRequests > 0);
		requested.syncRequests = 0;
		assertTrue(!SyncFramework.sync(SyncFramework.bind(MasterSyncService.class), addressbooks, target, extras).hasError());
	}


	private static void await(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); ++i)
		{
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}


	private int count(Cursor cursor)
	{
		int count = cursor.getCount();
		cursor.close();
		return count;
	}


	private int targetRawContacts()
	{
		return count(resolver.query(RawContacts.CONTENT_URI, null, RawContacts.ACCOUNT_NAME + " = ? AND " + RawContacts.ACCOUNT_TYPE + " = ?",
			new String[] { target.name, target.type }, null));
	}


	@Test
	public void importAfterSetupCopiesTheSelectedAccountsContacts() throws Exception
	{
		NextStepsActivity steps = Robolectric.buildActivity(NextStepsActivity.class,
			new Intent(context, NextStepsActivity.class).putExtra("org.dmfs.android.nextsteps.TITLE", "New account")
				.putExtra("org.dmfs.android.nextsteps.MESSAGE", "set up").putExtra("org.dmfs.android.nextsteps.ACCOUNT", target)).setup().get();
		LinearLayout stepList = steps.findViewById(R.id.container);
		await(() -> stepList.getChildCount() > 0);
		View importButton = null;
		for (int i = 0; i < stepList.getChildCount(); ++i)
		{
			View button = stepList.getChildAt(i).findViewById(android.R.id.button1);
			if (button.getTag() instanceof ImportContactsNextStep)
			{
				importButton = button;
			}
		}
		importButton.performClick();
		Intent importIntent = shadowOf(steps).getNextStartedActivity();

		ActivityController<CopyAllContactsActivity> controller = Robolectric.buildActivity(CopyAllContactsActivity.class, importIntent).setup();
		CopyAllContactsActivity activity = controller.get();
		// first the account to copy into: the new account is the only one of the app's types
		ListView destinations = activity.findViewById(R.id.account_list);
		assertEquals(1, destinations.getCount());
		destinations.performItemClick(null, 0, destinations.getItemIdAtPosition(0));
		shadowOf(Looper.getMainLooper()).idle();

		// then the accounts to copy from: the device's contacts; nothing is copied before one is picked
		View copyButton = activity.findViewById(R.id.copy_button);
		assertFalse(copyButton.isEnabled());
		await(() -> ((ListView) activity.findViewById(R.id.account_list)).getCount() > 0);
		ListView sources = activity.findViewById(R.id.account_list);
		assertEquals(1, sources.getCount());
		sources.performItemClick(null, 0, sources.getItemIdAtPosition(0));
		assertTrue(copyButton.isEnabled());
		copyButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// the copy waits for the new account's first sync, which the sync adapter announces
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, targetRawContacts());
		syncContacts(new Bundle());
		await(() -> targetRawContacts() == 2);
		TextView status = activity.findViewById(android.R.id.text1);
		await(() -> context.getString(R.string.copy_complete).equals(status.getText().toString()));

		assertEquals(context.getString(R.string.copy_complete), status.getText().toString());
		assertEquals(2, targetRawContacts());
		assertEquals(4, count(resolver.query(Data.CONTENT_URI, new String[] { Data.MIMETYPE, Data.DATA1 }, RawContacts.ACCOUNT_NAME + " = ?",
			new String[] { target.name }, null)));
		controller.pause().stop().destroy();

		// the copied contacts are uploaded by the next contacts sync
		Bundle upload = new Bundle();
		upload.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
		syncContacts(upload);
		String book = radicale.get(bookUrl).body;
		assertTrue(book, book.contains("FN:Ann Smith") && book.contains("FN:Bob Jones"));
	}
}
