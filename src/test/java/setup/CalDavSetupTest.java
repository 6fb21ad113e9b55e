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
import android.database.Cursor;
import android.provider.CalendarContract;
import android.widget.EditText;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.android.calendar.CalendarProviderStandIn;
import com.taltevel.auerswald.R;

import testutil.Radicale;


/**
 * Adding an account for calendars, from the authenticator's addAccount to the account with its calendar on the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NullTolerantAccountManager.class)
public class CalDavSetupTest
{
	private static final String SETUP = "org.dmfs.caldav.authenticator.AuthenticatorActivity";

	private Radicale radicale;
	private Context context;
	private String calendarUrl;


	@Before
	public void setUp() throws Exception
	{
		radicale = Radicale.start();
		calendarUrl = radicale.createCalendar("work");
		context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
	}


	@After
	public void tearDown()
	{
		radicale.close();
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
		int work = selection.getStringArrayListExtra("summaries").indexOf(java.net.URI.create(calendarUrl).getPath());
		assertTrue(selection.getStringArrayListExtra("summaries").toString(), work >= 0);
		ArrayList<Integer> keys = new ArrayList<>();
		keys.add(work);
		shadowOf(activity).receiveResult(selection, Activity.RESULT_OK, new Intent().putStringArrayListExtra("names", names)
			.putIntegerArrayListExtra("keys", keys).putIntegerArrayListExtra("colors", selection.getIntegerArrayListExtra("colors")));

		// then the account name is asked for
		Intent nameRequest = SetupFlow.awaitStartedForResult(activity, 10000);
		assertEquals("org.dmfs.caldav.authenticator.GetAccountNameActivity", nameRequest.getComponent().getClassName());
		String name = nameRequest.getStringExtra("aname");
		shadowOf(activity).receiveResult(nameRequest, Activity.RESULT_OK, new Intent().putExtra("aname", name).putExtra("rw", false));

		Account account = new Account(name, context.getString(R.string.account_type));
		AccountManager accountManager = AccountManager.get(context);
		assertEquals(1, accountManager.getAccountsByType(account.type).length);
		assertEquals("password:", accountManager.getUserData(account, "authtoken_type"));

		// the calendar is in the calendar provider, synced
		try (Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
			new String[] { CalendarContract.Calendars.NAME, CalendarContract.Calendars.SYNC_EVENTS }, CalendarContract.Calendars.ACCOUNT_NAME + "=? and "
				+ CalendarContract.Calendars.ACCOUNT_TYPE + "=?", new String[] { account.name, account.type }, null))
		{
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			assertEquals(names.get(work), cursor.getString(0));
			assertEquals(1, cursor.getInt(1));
		}

		// synced automatically and periodically
		assertTrue(ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY));
		assertFalse(ContentResolver.getPeriodicSyncs(account, CalendarContract.AUTHORITY).isEmpty());
		assertTrue(activity.isFinishing());
	}
}
