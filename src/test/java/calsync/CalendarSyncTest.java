package calsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.android.calendar.CalendarProviderStandIn;
import com.taltevel.auerswald.R;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.caldav.syncadapter.SyncService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import testutil.Radicale;
import testutil.SyncFramework;


/**
 * Calendar sync from the sync service down to Radicale and the calendar provider: the calendar and its two events come over, an event changed
 * here goes to the server, an event deleted on the server goes away here, an event changed on the server replaces the one here.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest
{
	private static final String AUTHORITY = "com.android.calendar";
	private static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");
	private static final Uri CALENDARS = Uri.parse("content://com.android.calendar/calendars");

	private static Radicale radicale;


	@BeforeClass
	public static void startServer() throws Exception
	{
		radicale = Radicale.start();
	}


	@AfterClass
	public static void stopServer()
	{
		radicale.close();
	}


	private static String event(String uid, String summary, String start)
	{
		return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTAMP:20240101T000000Z\r\nDTSTART:" + start
			+ "Z\r\nDURATION:PT1H\r\nSUMMARY:" + summary + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
	}


	private static List<String> titles(ContentResolver resolver)
	{
		List<String> titles = new ArrayList<String>();
		try (Cursor c = resolver.query(EVENTS, new String[] { "title" }, "deleted=0 OR deleted IS NULL", null, "title"))
		{
			while (c.moveToNext())
			{
				titles.add(c.getString(0));
			}
		}
		return titles;
	}


	@Test
	public void syncsCalendarBothWays() throws Exception
	{
		String calendar = radicale.createCalendar("work");
		radicale.put(calendar + "one.ics", "text/calendar", event("one@test", "Meeting", "20300101T100000"));
		radicale.put(calendar + "two.ics", "text/calendar", event("two@test", "Lunch", "20300102T120000"));

		Robolectric.setupContentProvider(CalendarProviderStandIn.class, AUTHORITY);
		Application app = RuntimeEnvironment.getApplication();
		ContentResolver resolver = app.getContentResolver();
		Bundle userData = new Bundle();
		userData.putString("HOST", radicale.userUrl());
		userData.putString("URL", radicale.userUrl());
		// the events lie years ahead: the account syncs everything, not the default range
		userData.putString("sync_everything_regular", "true");
		userData.putString("sync_attendees", "true");
		Account account = radicale.addAccount(app, userData);
		// the system knows the app's sync adapter
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType(AUTHORITY, account.type, true, true) });

		IBinder binder = SyncFramework.bind(SyncService.class);

		// 1. the calendar and both events come over
		SyncFramework.sync(binder, AUTHORITY, account, new Bundle());
		try (Cursor c = resolver.query(CALENDARS, new String[] { "_sync_id" }, null, null, null))
		{
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("caldav" + calendar.substring(4), c.getString(0));
		}
		assertEquals(List.of("Lunch", "Meeting"), titles(resolver));

		// 2. an event changed here is sent to the server
		ContentValues values = new ContentValues();
		values.put("title", "Board meeting");
		assertEquals(1, resolver.update(EVENTS, values, "title=?", new String[] { "Meeting" }));
		SyncFramework.sync(binder, AUTHORITY, account, new Bundle());
		Radicale.Response one = radicale.get(calendar + "one.ics");
		assertEquals(200, one.status);
		assertTrue(one.body, one.body.contains("SUMMARY:Board meeting"));

		// 3. an event deleted on the server is deleted here
		int status = radicale.request("DELETE", "/" + radicale.user + "/work/two.ics", null, null, null).status;
		assertTrue(status == 200 || status == 204);
		SyncFramework.sync(binder, AUTHORITY, account, new Bundle());
		List<String> left = titles(resolver);
		assertEquals(List.of("Board meeting"), left);
		assertFalse(left.contains("Lunch"));

		// 4. an event changed on the server replaces the one here
		radicale.put(calendar + "one.ics", "text/calendar", event("one@test", "Board meeting moved", "20300101T110000"));
		SyncFramework.sync(binder, AUTHORITY, account, new Bundle());
		assertEquals(List.of("Board meeting moved"), titles(resolver));

		// 5. an event deleted here while changed on the server comes back with the server's change
		assertEquals(1, resolver.delete(EVENTS, "title=?", new String[] { "Board meeting moved" }));
		radicale.put(calendar + "one.ics", "text/calendar", event("one@test", "Board meeting again", "20300101T110000"));
		SyncFramework.sync(binder, AUTHORITY, account, new Bundle());
		assertEquals(List.of("Board meeting again"), titles(resolver));
		assertEquals(200, radicale.get(calendar + "one.ics").status);

		// 6. a yearly all-day event keeps its one-day duration
		radicale.put(calendar + "day.ics", "text/calendar", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:day@test\r\n"
			+ "DTSTAMP:20240101T000000Z\r\nDTSTART;VALUE=DATE:20300105\r\nDURATION:P1D\r\nRRULE:FREQ=YEARLY\r\nSUMMARY:Day\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
		SyncFramework.sync(binder, AUTHORITY, account, new Bundle());
		try (Cursor c = resolver.query(EVENTS, new String[] { "duration" }, "title=?", new String[] { "Day" }, null))
		{
			assertTrue(c.moveToFirst());
			assertEquals("P1D", c.getString(0));
		}

		// 7. an attendee who takes no part keeps that role when the event is changed here
		radicale.put(calendar + "review.ics", "text/calendar", event("review@test", "Review", "20300110T100000").replace("END:VEVENT",
			"ORGANIZER:mailto:" + radicale.user + "@example.com\r\nATTENDEE;ROLE=NON-PARTICIPANT;PARTSTAT=ACCEPTED:mailto:cc@example.com\r\nEND:VEVENT"));
		SyncFramework.sync(binder, AUTHORITY, account, new Bundle());
		values = new ContentValues();
		values.put("title", "Review moved");
		assertEquals(1, resolver.update(EVENTS, values, "title=?", new String[] { "Review" }));
		SyncFramework.sync(binder, AUTHORITY, account, new Bundle());
		String review = radicale.get(calendar + "review.ics").body.replace("\r\n ", "");
		assertTrue(review, review.contains("SUMMARY:Review moved") && review.contains("ROLE=NON-PARTICIPANT"));
	}
}
