/*
 * Runs the calendar and the contact sync adapters against a TLS test server started once for the
 * class. Each sync must first fail with an I/O error, then succeed once the server's certificate
 * is stored in the account's user data under CERT. Each test puts one item on the server,
 * registers the providers and adapters its sync writes through, and adds an account pointing at
 * the server. It then hands the bound adapter to syncUntrustedThenTrusted, and a count query on
 * the provider confirms the item arrived exactly once.
 */
package tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.android.calendar.CalendarProviderStandIn;
import com.taltevel.auerswald.R;

import org.dmfs.caldav.syncadapter.SyncService;
import org.dmfs.contacts.providers.PendingMembershipProvider;
import org.dmfs.draterix.syncadapter.MasterSyncService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.contacts.ContactsManager;
import hosts.ContactsProvider;
import testutil.Radicale;
import testutil.SyncFramework;
import util.CertificateUtils;


/**
 * The calendar and the contact sync against a server with a self-signed certificate: refused until the account holds the certificate as the
 * setup stores it when the user trusts it, then the server's items come down.
 */
@RunWith(RobolectricTestRunner.class)
public class TrustedCertificateSyncTest
{
	/**
	 * Shared by both tests: started in startServer before the first test and closed in stopServer
	 * after the last.
	 */
	private static Radicale radicale;


	@BeforeClass
	public static void startServer() throws Exception
	{
		radicale = Radicale.startTls();
	}


	@AfterClass
	public static void stopServer()
	{
		radicale.close();
	}


	/**
	 * Counts the rows of a query with no projection and no sort order; try-with-resources closes
	 * the cursor. A null cursor from the resolver would make getCount throw and fail the test.
	 */
	private static int count(Uri uri, String selection, String... args)
	{
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null))
		{
			return c.getCount();
		}
	}


	/**
	 * Syncs without the certificate, which has to fail, then trusts it as the setup does and syncs again.
	 */
	private static void syncUntrustedThenTrusted(IBinder binder, String authority, Account account) throws Exception
	{
		SyncResult refused = SyncFramework.sync(binder, authority, account, new Bundle());
		// The untrusted sync must not throw but report at least one I/O exception in its stats;
		// the result's text becomes the failure message.
		assertTrue(refused.toString(), refused.stats.numIoExceptions > 0);

		// Stores the server certificate, encoded as the setup encodes it, under the CERT key of
		// the account's user data, where the second sync must find it.
		AccountManager.get(RuntimeEnvironment.getApplication()).setUserData(account, "CERT",
			CertificateUtils.encodeCertificate(radicale.certificate()));
		SyncResult trusted = SyncFramework.sync(binder, authority, account, new Bundle());
		// The same adapter, authority and account are synced again, now with no error of any kind
		// allowed.
		assertTrue(trusted.toString(), !trusted.hasError());
	}


	@Test
	public void calendarSync() throws Exception
	{
		String calendar = radicale.createCalendar("cal");
		radicale.put(calendar + "one.ics", "text/calendar", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:one@test\r\n"
			+ "DTSTAMP:20240101T000000Z\r\nDTSTART:20300101T100000Z\r\nDURATION:PT1H\r\nSUMMARY:Meeting\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
		// The calendar provider is registered before the adapters are bound and the account is
		// added, so the sync has a provider to write events into.
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
		Context context = RuntimeEnvironment.getApplication();
		SyncFramework.registerAdapters(context);
		Bundle userData = new Bundle();
		userData.putString("HOST", radicale.userUrl());
		userData.putString("sync_everything_regular", "true");
		Account account = radicale.addAccount(context, userData);

		Uri events = Uri.parse("content://com.android.calendar/events");
		syncUntrustedThenTrusted(SyncFramework.bind(SyncService.class), "com.android.calendar", account);
		// Exactly one event carries the item's SUMMARY as its title, so the event came down once
		// and was not duplicated.
		assertEquals(1, count(events, "title=?", "Meeting"));
	}


	@Test
	public void contactSync() throws Exception
	{
		String book = radicale.createAddressBook("contacts");
		radicale.put(book + "anna.vcf", "text/vcard", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:anna\r\nFN:Anna Berg\r\nN:Berg;Anna;;;\r\nEND:VCARD\r\n");
		Context context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// Contact sync writes through both the contacts provider and the pending-membership
		// provider, whose authority is the app's package name plus .pendingmemberships.
		Robolectric.setupContentProvider(PendingMembershipProvider.class, context.getPackageName() + ".pendingmemberships");
		SyncFramework.registerAdapters(context);
		Bundle userData = new Bundle();
		userData.putString("URL", book);
		Account account = radicale.addAccount(context, userData);
		// Registers the address book with the account as a source before any sync runs.
		new ContactsManager(context, account).insertSource(book, "contacts", true, true);

		syncUntrustedThenTrusted(SyncFramework.bind(MasterSyncService.class), context.getString(R.string.addressbooks_authority), account);
		// The raw contact is found by the vCard UID held in SYNC2, so one row means the card was
		// stored once.
		assertEquals(1, count(RawContacts.CONTENT_URI, RawContacts.SYNC2 + "=?", "anna"));
	}
}
