/*
 * Runs the task sync adapter through its bound service against a real CalDAV server and a tasks
 * content provider. A collection holding two open VTODOs is synced down, and the test checks that
 * one task list and two tasks come over. One task is then marked done on the device, and after a
 * second sync the server's copy carries STATUS:COMPLETED.
 */
package calsync;

import static org.junit.Assert.assertEquals;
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

import com.taltevel.auerswald.R;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.caldav.syncadapter.TaskSyncService;
import org.dmfs.tasks.TaskProviderStandIn;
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
 * Task sync from the task sync service down to Radicale and the tasks provider: a task list with two VTODOs comes over as a list with two tasks,
 * a task completed here goes back to the server as COMPLETED.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskSyncTest
{
	/**
	 * Static, so a single server serves the whole class; it is started before the first test and
	 * closed after the last.
	 */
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


	private static String todo(String uid, String summary)
	{
		// Each task starts as NEEDS-ACTION, so the later COMPLETED on the server can only come
		// from the device's change.
		return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VTODO\r\nUID:" + uid + "\r\nDTSTAMP:20240101T000000Z\r\nSUMMARY:" + summary
			+ "\r\nSTATUS:NEEDS-ACTION\r\nEND:VTODO\r\nEND:VCALENDAR\r\n";
	}


	@Test
	public void syncsTaskListAndSendsCompletion() throws Exception
	{
		// Returns the new collection's URL, which the resource names below are appended to.
		String list = radicale.createCalendar("tasks");
		radicale.put(list + "buy.ics", "text/calendar", todo("buy@test", "Buy milk"));
		radicale.put(list + "call.ics", "text/calendar", todo("call@test", "Call Bob"));

		Application app = RuntimeEnvironment.getApplication();
		// The tasks authority is read from a string resource, so the provider, the adapter
		// registration and the queries all use the same value.
		String authority = app.getString(R.string.opentasks_authority);
		Robolectric.setupContentProvider(TaskProviderStandIn.class, authority);
		ContentResolver resolver = app.getContentResolver();
		Bundle userData = new Bundle();
		userData.putString("HOST", radicale.userUrl());
		userData.putString("URL", radicale.userUrl());
		Account account = radicale.addAccount(app, userData);
		// the system knows the app's sync adapter
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType(authority, account.type, true, true) });

		// The sync is reached through the service's binder, as the system sync framework would
		// start it.
		IBinder binder = SyncFramework.bind(TaskSyncService.class);

		// 1. the list and both tasks come over
		SyncFramework.sync(binder, authority, account, new Bundle());
		try (Cursor c = resolver.query(Uri.parse("content://" + authority + "/tasklists"), new String[] { "_sync_id" }, null, null, null))
		{
			// Exactly one list: the collection holding the two tasks.
			assertEquals(1, c.getCount());
		}
		Uri tasks = Uri.parse("content://" + authority + "/tasks");
		List<String> titles = new ArrayList<String>();
		// Sorting by title makes the order fixed, so the list comparison below does not depend on
		// the order rows were inserted.
		try (Cursor c = resolver.query(tasks, new String[] { "title" }, null, null, "title"))
		{
			while (c.moveToNext())
			{
				titles.add(c.getString(0));
			}
		}
		assertEquals(List.of("Buy milk", "Call Bob"), titles);

		// 2. a task completed here is sent back as COMPLETED
		ContentValues values = new ContentValues();
		// Status 2, set together with a completion time, marks the task done; the upload must turn
		// this into the iCalendar status.
		values.put("status", 2);
		values.put("completed", System.currentTimeMillis());
		assertEquals(1, resolver.update(tasks, values, "title=?", new String[] { "Buy milk" }));
		SyncFramework.sync(binder, authority, account, new Bundle());
		Radicale.Response buy = radicale.get(list + "buy.ics");
		assertEquals(200, buy.status);
		// The body is passed as the assertion message, so a failure prints the uploaded VTODO.
		assertTrue(buy.body, buy.body.contains("STATUS:COMPLETED"));
	}
}
