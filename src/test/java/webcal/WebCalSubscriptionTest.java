/*
 * Each test serves the feed from a local HTTP server on a free port and drives the subscription
 * screen as a user would, then inspects the calendar provider and the accounts. subscribe() opens
 * the screen with a webcal address and presses OK. It then polls the main looper until the screen
 * asks for a calendar selection, and returns the user's choice. The sync test binds the calendar
 * sync adapter for the created account and reads the event titles back sorted. The last test
 * checks that a blank address gets the screen's error dialog and creates no account.
 */
package webcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import com.android.calendar.CalendarProviderStandIn;
import com.sun.net.httpserver.HttpServer;
import com.taltevel.auerswald.R;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.caldav.authenticator.WebCalAuthenticatorActivity;
import org.dmfs.caldav.syncadapter.SyncService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import testutil.SyncFramework;


/**
 * Subscribing to a feed served on 127.0.0.1 from the subscription screen creates the calendar, named from the feed's X-WR-CALNAME, and a calendar
 * sync puts the feed's events into the calendar provider. An empty address is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class WebCalSubscriptionTest
{
	/**
	 * Two events and an X-WR-CALNAME of Holidays, which the tests expect as the calendar's name;
	 * lines end with CRLF as iCalendar requires.
	 */
	private static final String FEED = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nX-WR-CALNAME:Holidays\r\n"
		+ "BEGIN:VEVENT\r\nUID:one@test\r\nDTSTAMP:20240101T000000Z\r\nDTSTART:20300101T100000Z\r\nDURATION:PT1H\r\nSUMMARY:New Year\r\nEND:VEVENT\r\n"
		+ "BEGIN:VEVENT\r\nUID:two@test\r\nDTSTAMP:20240101T000000Z\r\nDTSTART:20301225T100000Z\r\nDURATION:PT1H\r\nSUMMARY:Christmas\r\nEND:VEVENT\r\n"
		+ "END:VCALENDAR\r\n";

	private HttpServer server;


	@Before
	public void serveFeed() throws Exception
	{
		// Port 0 lets the system pick a free port, read back in subscribe; a backlog of 0 takes
		// the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feed.ics", exchange -> {
			byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/calendar; charset=utf-8");
			exchange.getResponseHeaders().add("ETag", "\"1\"");
			boolean head = "HEAD".equals(exchange.getRequestMethod());
			// HEAD and GET get 200, any other method 405; a length of -1 tells the server that no
			// body follows, which is used for HEAD.
			exchange.sendResponseHeaders(head || "GET".equals(exchange.getRequestMethod()) ? 200 : 405, head ? -1 : body.length);
			if (!head)
			{
				// Only GET receives the feed bytes.
				exchange.getResponseBody().write("GET".equals(exchange.getRequestMethod()) ? body : new byte[0]);
			}
			// Closing the exchange ends the response.
			exchange.close();
		});
		server.start();
	}


	@After
	public void stopServer()
	{
		// A delay of 0 stops the server at once, without waiting for open exchanges.
		server.stop(0);
	}


	/**
	 * Keeps the main looper going until the condition holds (the subscription screen works on its own thread).
	 */
	private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		// Gives up after 60 seconds with an AssertionError. Idling runs queued main-thread work,
		// and the 20 ms sleep gives the screen's thread time between checks.
		long deadline = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean())
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
			if (System.currentTimeMillis() > deadline)
			{
				throw new AssertionError("timed out");
			}
		}
	}


	/**
	 * Subscribes to the feed from the subscription screen, as a user does: enter the address, OK, keep the offered calendar.
	 */
	private String subscribe() throws Exception
	{
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
		// Android knows the app's sync adapters from its manifest
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType("com.android.calendar",
			RuntimeEnvironment.getApplication().getString(R.string.account_type), true, true) });
		// The webcal address with the server's chosen port; this exact string is later expected as
		// the calendar's _sync_id.
		String url = "webcal://127.0.0.1:" + server.getAddress().getPort() + "/feed.ics";

		WebCalAuthenticatorActivity activity = Robolectric.buildActivity(WebCalAuthenticatorActivity.class,
			new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
		// OK is pressed with no view; the address used is the one from the starting intent's data.
		activity.onOkClick(null);

		// the feed is checked, then the calendar selection is shown
		ShadowActivity shadow = shadowOf(activity);
		await(() -> shadow.peekNextStartedActivityForResult() != null);
		Intent selection = shadow.getNextStartedActivityForResult().intent;
		ArrayList<String> names = selection.getStringArrayListExtra("names");
		// The selection must list exactly one calendar, named from the feed's X-WR-CALNAME.
		assertEquals(List.of("Holidays"), names);

		// the user keeps the calendar
		Intent picked = new Intent().putStringArrayListExtra("names", names)
			.putIntegerArrayListExtra("keys", new ArrayList<Integer>(List.of(0)))
			.putIntegerArrayListExtra("colors", selection.getIntegerArrayListExtra("colors"));
		// Delivering the result back to the screen is the step after which the tests expect the
		// account and the calendar.
		shadow.receiveResult(selection, Activity.RESULT_OK, picked);
		return url;
	}


	@Test
	public void subscribingCreatesCalendar() throws Exception
	{
		String url = subscribe();
		Application app = RuntimeEnvironment.getApplication();
		try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"), new String[] { "name", "_sync_id" }, null,
			null, null))
		{
			// Exactly one calendar, named Holidays, whose sync id is the webcal address that
			// subscribe returned.
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("Holidays", c.getString(0));
			assertEquals(url, c.getString(1));
		}
		// Subscribing created one account of the app's type.
		assertEquals(1, AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type)).length);
	}


	@Test
	public void syncBringsFeedEvents() throws Exception
	{
		subscribe();
		Application app = RuntimeEnvironment.getApplication();
		// The account created by subscribe() is the only one of the app's type, so index 0 picks
		// it.
		Account account = AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type))[0];

		SyncFramework.sync(SyncFramework.bind(SyncService.class), "com.android.calendar", account, new Bundle());

		List<String> titles = new ArrayList<String>();
		// Sorting by title fixes the order, so Christmas comes before New Year whatever order the
		// sync inserted them in.
		try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.android.calendar/events"), new String[] { "title" }, null, null, "title"))
		{
			while (c.moveToNext())
			{
				titles.add(c.getString(0));
			}
		}
		assertEquals(List.of("Christmas", "New Year"), titles);
	}


	@Test
	public void refusesEmptyUrl() throws Exception
	{
		// the screen's own error message, no account
		WebCalAuthenticatorActivity activity = Robolectric.buildActivity(WebCalAuthenticatorActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.url_field)).setText(" ");
		// The blank address is refused with a dialog that may appear only after work off the main
		// thread, so the test waits for it.
		activity.onOkClick(null);
		await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.error_invalid_url), shadowOf(dialog).getMessage().toString());
		// No account was created for the refused address.
		assertEquals(0, AccountManager.get(activity).getAccountsByType(activity.getString(R.string.account_type)).length);
	}
}
