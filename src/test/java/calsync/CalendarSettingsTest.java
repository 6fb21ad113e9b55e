/*
 * Runs the calendar sync adapter against a real CalDAV server holding two events, one day ahead
 * and 400 days ahead. Account settings switch off attendee sync, force DTEND, and limit the range
 * to 30 days back and ahead. A first sync fetches only the near event and no attendees. A device
 * insert with a duration and a device edit then upload with no DURATION property. A long-term sync
 * takes in the far event, which a following regular sync keeps.
 */
package calsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.android.calendar.CalendarProviderStandIn;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.dmfs.caldav.syncadapter.SyncService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.Radicale;
import testutil.SyncFramework;


/**
 * The account's calendar settings in the calendar sync: attendees left out, a device event's duration uploaded as DTEND, and the sync range
 * in days around now (on the server's calendar-query and on the device's events), wider for the long-term sync.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarSettingsTest
{
	private static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");

	private final Radicale radicale;


	public CalendarSettingsTest() throws Exception
	{
		// JUnit makes a new instance for each test method, so each test gets a fresh server,
		// closed again in stopServer.
		radicale = Radicale.start();
	}


	@After
	public void stopServer()
	{
		radicale.close();
	}


	private static String inDays(int days)
	{
		// Gives a UTC time in compact iCalendar form, shifted whole days from the present moment;
		// a negative count goes into the past.
		return DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC).format(Instant.now().plus(days, ChronoUnit.DAYS));
	}


	private static String event(String uid, String summary, int days, String more)
	{
		// DTEND is always one day after DTSTART. The extra text in more goes just before
		// END:VEVENT, so it must end with CRLF or be empty.
		return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTAMP:20240101T000000Z\r\nDTSTART:"
			+ inDays(days) + "\r\nDTEND:" + inDays(days + 1) + "\r\nSUMMARY:" + summary + "\r\n" + more + "END:VEVENT\r\nEND:VCALENDAR\r\n";
	}


	private static int count(ContentResolver resolver, String title)
	{
		try (Cursor c = resolver.query(EVENTS, null, "title=?", new String[] { title }, null))
		{
			return c.getCount();
		}
	}


	@Test
	public void syncFollowsAccountSettings() throws Exception
	{
		String calendar = radicale.createCalendar("cal");
		radicale.put(calendar + "near.ics", "text/calendar", event("near@test", "Near", 1,
			"ORGANIZER:mailto:boss@example.org\r\nATTENDEE;CN=Anna:mailto:anna@example.org\r\n"));
		// 400 days ahead is outside the 30-day future range set below, so only the long-term sync
		// can fetch it.
		radicale.put(calendar + "far.ics", "text/calendar", event("far@test", "Far", 400, ""));

		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarProviderStandIn.AUTHORITY);
		Context context = RuntimeEnvironment.getApplication();
		ContentResolver resolver = context.getContentResolver();
		SyncFramework.registerAdapters(context);
		Bundle userData = new Bundle();
		userData.putString("HOST", radicale.userUrl());
		userData.putString("sync_attendees", "false");
		userData.putString("enforce_dtend", "true");
		// The range settings are day counts stored as strings in the account's user data.
		userData.putString("SYNCRANGEPAST", "30");
		userData.putString("SYNCRANGEFUTURE", "30");
		Account account = radicale.addAccount(context, userData);
		IBinder binder = SyncFramework.bind(SyncService.class);

		SyncFramework.sync(binder, CalendarProviderStandIn.AUTHORITY, account, new Bundle());
		// The far event has no device row after the regular sync, which shows the range reaches
		// the server query or the device side.
		assertEquals(0, count(resolver, "Far"));
		long calendarId;
		try (Cursor c = resolver.query(EVENTS, new String[] { "calendar_id" }, "title=?", new String[] { "Near" }, null))
		{
			assertTrue(c.moveToFirst());
			calendarId = c.getLong(0);
		}
		// No attendee rows at all, although the near event carries an organizer and an attendee,
		// because sync_attendees is false.
		try (Cursor c = resolver.query(Uri.parse("content://com.android.calendar/attendees"), null, null, null, null))
		{
			assertEquals(0, c.getCount());
		}

		// a new device event with a duration, and a change
		ContentValues call = new ContentValues();
		call.put("calendar_id", calendarId);
		call.put("title", "Call");
		// Two days ahead (2 × 86,400,000 ms) is well inside the 30-day range, so the next sync
		// uploads it.
		call.put("dtstart", System.currentTimeMillis() + 2 * 86400000L);
		call.put("duration", "PT30M");
		call.put("eventTimezone", "UTC");
		resolver.insert(EVENTS, call);
		ContentValues moved = new ContentValues();
		moved.put("title", "Near moved");
		assertEquals(1, resolver.update(EVENTS, moved, "title=?", new String[] { "Near" }));
		SyncFramework.sync(binder, CalendarProviderStandIn.AUTHORITY, account, new Bundle());
		String server = radicale.get(calendar).body;
		assertTrue(server, server.contains("SUMMARY:Call") && server.contains("SUMMARY:Near moved"));
		// With enforce_dtend the 30-minute duration is sent as a DTEND, so no DURATION appears
		// anywhere in the calendar's body.
		assertFalse(server, server.contains("DURATION"));

		// the long-term sync's range (365 days back, 1095 ahead when unset) takes the far event; the regular sync leaves it alone
		Bundle longTerm = new Bundle();
		longTerm.putString("sync_window", "long_term");
		SyncFramework.sync(binder, CalendarProviderStandIn.AUTHORITY, account, longTerm);
		// 400 days ahead falls within 1095, so exactly one row appears.
		assertEquals(1, count(resolver, "Far"));
		SyncFramework.sync(binder, CalendarProviderStandIn.AUTHORITY, account, new Bundle());
		assertEquals(1, count(resolver, "Far"));
	}
}
