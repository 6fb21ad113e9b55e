/*
 * Runs the calendar account setup end to end against a local Radicale server with two calendars,
 * with calendar and task providers registered in Robolectric. The test fills the login form and
 * answers the calendar-selection and name screens by handing results back to the setup activity.
 * It then checks the account, its calendars and task lists, and its sync settings. The calendars
 * helper is read before and after a first sync of the calendar authority, and the two maps must be
 * equal.
 */
package setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dmfs.caldav.syncadapter.SyncService;
import org.dmfs.tasks.TaskProviderStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import com.android.calendar.CalendarProviderStandIn;
import com.taltevel.auerswald.R;

import testutil.HostAccountManager;
import testutil.Radicale;
import testutil.SyncFramework;


/**
 * Adding an account for calendars, from the authenticator's addAccount to the account with its calendars and task lists on the device; the
 * first sync keeps the calendars the setup made and the user's choice of them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class CalDavSetupTest
{
	/**
	 * Class name of the authenticator activity SetupFlow starts.
	 */
	private static final String SETUP = "org.dmfs.caldav.authenticator.AuthenticatorActivity";

	private Radicale radicale;
	private Context context;
	private String calendarUrl;
	private String tasksAuthority;


	@Before
	public void setUp() throws Exception
	{
		radicale = Radicale.start();
		// Only the work calendar's url is kept, because it identifies the calendar the test
		// selects. home is created so that the selection offers two.
		calendarUrl = radicale.createCalendar("work");
		radicale.createCalendar("home");
		context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
		// The task authority comes from a resource, so the provider is registered under whatever
		// authority the app's resources set.
		tasksAuthority = context.getString(R.string.opentasks_authority);
		Robolectric.setupContentProvider(TaskProviderStandIn.class, tasksAuthority);
	}


	@After
	public void tearDown()
	{
		radicale.close();
	}


	/**
	 * The account's calendars: sync id to whether their events sync.
	 */
	private Map<String, Integer> calendars(Account account)
	{
		// Keys join the row id and the sync id. A calendar deleted and recreated by the sync would
		// therefore show up as a different key in the comparison.
		Map<String, Integer> calendars = new LinkedHashMap<>();
		try (Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
			new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars._SYNC_ID, CalendarContract.Calendars.SYNC_EVENTS },
			CalendarContract.Calendars.ACCOUNT_NAME + "=? and " + CalendarContract.Calendars.ACCOUNT_TYPE + "=?", new String[] { account.name,
				account.type }, CalendarContract.Calendars._ID))
		{
			while (cursor.moveToNext())
			{
				calendars.put(cursor.getLong(0) + " " + cursor.getString(1), cursor.getInt(2));
			}
		}
		return calendars;
	}


	@Test
	public void createsAccountWithCalendar() throws Exception
	{
		Activity activity = SetupFlow.startSetup(SETUP).get();
		((EditText) activity.findViewById(R.id.server_url)).setText(radicale.url());
		((EditText) activity.findViewById(R.id.username)).setText(radicale.user);
		((EditText) activity.findViewById(R.id.password)).setText(radicale.password);
		activity.findViewById(R.id.okbutton).performClick();

		// the calendars found are offered for selection: take the first
		Intent selection = SetupFlow.awaitStartedForResult(activity, 60000);
		assertEquals("org.dmfs.dialogtoolbox.activities.MultiselectActivity", selection.getComponent().getClassName());
		ArrayList<String> names = selection.getStringArrayListExtra("names");
		// The selection screen lists each calendar's path as its summary. The index of the work
		// calendar's path is its key, and the assert prints all summaries if that path is missing.
		int work = selection.getStringArrayListExtra("summaries").indexOf(java.net.URI.create(calendarUrl).getPath());
		assertTrue(selection.getStringArrayListExtra("summaries").toString(), work >= 0);
		ArrayList<Integer> keys = new ArrayList<>();
		keys.add(work);
		// Hands back the names and colors as offered and only the work key, as the selection
		// screen would on OK.
		shadowOf(activity).receiveResult(selection, Activity.RESULT_OK, new Intent().putStringArrayListExtra("names", names)
			.putIntegerArrayListExtra("keys", keys).putIntegerArrayListExtra("colors", selection.getIntegerArrayListExtra("colors")));

		// then the account name is asked for
		Intent nameRequest = SetupFlow.awaitStartedForResult(activity, 10000);
		assertEquals("org.dmfs.caldav.authenticator.GetAccountNameActivity", nameRequest.getComponent().getClassName());
		String name = nameRequest.getStringExtra("aname");
		// The suggested name is returned unchanged; after this result the account is expected to
		// exist.
		shadowOf(activity).receiveResult(nameRequest, Activity.RESULT_OK, new Intent().putExtra("aname", name).putExtra("rw", false));

		Account account = new Account(name, context.getString(R.string.account_type));
		AccountManager accountManager = AccountManager.get(context);
		assertEquals(1, accountManager.getAccountsByType(account.type).length);
		// The token type is the key SecretStore.forTokenType uses to find how the account's
		// password is kept.
		assertEquals("password:", accountManager.getUserData(account, "authtoken_type"));

		// both calendars are in the calendar provider, the one picked synced
		Map<String, Integer> calendars = calendars(account);
		assertEquals(2, calendars.size());
		for (Map.Entry<String, Integer> calendar : calendars.entrySet())
		{
			assertEquals(calendar.getKey(), calendar.getKey().endsWith(" caldav" + calendarUrl.substring(4)) ? 1 : 0, (int) calendar.getValue());
		}
		// and both as task lists
		try (Cursor cursor = context.getContentResolver().query(Uri.parse("content://" + tasksAuthority + "/tasklists"), null, null, null, null))
		{
			// Both calendars get a task list, not only the selected one.
			assertEquals(2, cursor.getCount());
		}

		// synced automatically and periodically
		assertTrue(ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY));
		assertFalse(ContentResolver.getPeriodicSyncs(account, CalendarContract.AUTHORITY).isEmpty());
		assertTrue(activity.isFinishing());

		// the first sync keeps the calendars and the choice
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType(CalendarContract.AUTHORITY, account.type, true, true) });
		SyncFramework.sync(SyncFramework.bind(SyncService.class), CalendarContract.AUTHORITY, account, new Bundle());
		// Equal maps mean the same row ids, sync ids and SYNC_EVENTS values, so the sync neither
		// recreated calendars nor reset the selection.
		assertEquals(calendars, calendars(account));
	}
}
