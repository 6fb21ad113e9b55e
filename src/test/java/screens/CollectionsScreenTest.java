package screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.calendar.CalendarProviderStandIn;

import org.dmfs.android.authorityservices.AuthoritiesViewActivity;
import org.dmfs.android.authorityservices.AuthorityService;
import org.dmfs.android.authorityservices.DavEntitySettingsActivity;
import org.dmfs.tasks.TaskProviderStandIn;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import dav.sync.SyncKeyValueStore;
import dav.sync.SyncKeys;
import model.UriTypes;
import testutil.TypeResolvingPackageManager;
import xml.CodecRegistry;


/**
 * The collections screen of a calendar account and the settings screen of one calendar, with the calendar provider stand-in and the
 * authority service bound as Android binds it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TypeResolvingPackageManager.class)
public class CollectionsScreenTest
{
	private final static String TYPE = "org.dmfs.caldav.account";
	private final static String CALENDAR = "com.android.calendar";
	private final Account account = new Account("me@example.com", TYPE);
	private Application app;
	/**
	 * The running services, held as Android holds them while they are bound.
	 */
	private final List<Service> services = new java.util.ArrayList<Service>();


	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CALENDAR);
		ProviderInfo info = new ProviderInfo();
		info.authority = CALENDAR;
		info.name = CalendarProviderStandIn.class.getName();
		info.packageName = app.getPackageName();
		info.applicationInfo = app.getApplicationInfo();
		shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
		// the sync framework's part: the calendar sync adapter of the account type, syncing this account
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType(CALENDAR, TYPE, true, true) });
		// With isSyncable 1 and automatic sync on, the account counts as syncing calendars.
		ContentResolver.setIsSyncable(account, CALENDAR, 1);
		ContentResolver.setSyncAutomatically(account, CALENDAR, true);
		// the system's content service, for the sync status listeners Robolectric leaves out
		try
		{
			Class<?> contentService = Class.forName("android.content.IContentService");
			// Replaces the resolver's cached content service with the proxy, so registering and
			// removing sync status listeners goes through without a system service.
			ReflectionHelpers.setStaticField(ContentResolver.class, "sContentService", Proxy.newProxyInstance(contentService.getClassLoader(),
				new Class<?>[] { contentService }, (proxy, method, args) -> null));
		}
		catch (ClassNotFoundException e)
		{
			// A platform without IContentService cannot host these tests, so this is a failure.
			throw new AssertionError(e);
		}
	}


	/**
	 * Inserts a visible, synced calendar for the account and returns the id parsed from the new
	 * row's URI. Both flags start at 1, so the tests can see them drop to 0.
	 */
	private long calendar(String name)
	{
		ContentValues values = new ContentValues();
		values.put("account_name", account.name);
		values.put("account_type", account.type);
		values.put("calendar_displayName", name);
		values.put("calendar_color", 0xff2196f3);
		values.put("visible", 1);
		values.put("sync_events", 1);
		return ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values));
	}


	/**
	 * Android's part of bindService: the service the intent resolves to is created and its binder handed to the connection.
	 */
	private void serve(String action, Uri uri, boolean plainData)
	{
		// buildServiceIntent picks the component for the action and uri; a null result means no
		// service handles it, which fails here.
		Intent intent = AuthorityService.buildServiceIntent(app, action, uri);
		assertNotNull(intent);
		// When plainData is true the uri is also set as the intent's data; the settings tests pass
		// true and the collections list passes false.
		if (plainData)
		{
			intent.setData(uri);
		}
		Service service = null;
		try
		{
			// The service class is taken from the resolved component and created with the same
			// intent.
			service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().get();
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
		// Kept in services so the created service stays referenced while it is bound.
		services.add(service);
		IBinder binder = service.onBind(intent);
		// Registers the binder for this exact intent, so a later bindService with an equal intent
		// receives it.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
	}


	/**
	 * Polls up to 500 times, idling the main looper and sleeping 10 ms each round, so it waits
	 * about five seconds at most. It returns quietly on timeout and leaves the caller's assertion
	 * to report it. A last idle runs any work posted after the condition turned true.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 500 && !condition.getAsBoolean(); ++i)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}


	/**
	 * Reads one column of one calendar row by id as a string, so numeric flags come back as "0" or
	 * "1".
	 */
	private String value(long id, String column)
	{
		try (Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, id), new String[] { column }, null,
			null, null))
		{
			c.moveToFirst();
			return c.getString(0);
		}
	}


	@Test
	public void listsTheCalendarsAndUncheckingOneStopsItsSync() throws InterruptedException
	{
		long work = calendar("Work");
		long home = calendar("Home");
		// The collections list binds the authority manager for the whole calendar authority, so no
		// intent data is needed.
		serve("org.dmfs.action.AUTHORITY_MANAGER", Uri.parse("content://" + CALENDAR), false);

		ActivityController<AuthoritiesViewActivity> screen = Robolectric.buildActivity(AuthoritiesViewActivity.class,
			new Intent(app, AuthoritiesViewActivity.class).putExtra("account", account)).setup();
		final ListView list = (ListView) screen.get().findViewById(android.R.id.list);
		// The adapter fills only after the bound service answers, so the test waits for the count
		// before reading rows.
		waitFor(() -> list.getAdapter().getCount() >= 3);

		// one header and the two calendars
		ListAdapter adapter = list.getAdapter();
		assertEquals(3, adapter.getCount());
		int workPosition = -1;
		// Position 0 is the header, so the search starts at 1 and reads each row's title from
		// text1.
		for (int position = 1; position < adapter.getCount(); ++position)
		{
			View row = adapter.getView(position, null, list);
			if ("Work".equals(((TextView) row.findViewById(android.R.id.text1)).getText().toString()))
			{
				workPosition = position;
			}
		}
		// workPosition stays at -1 if no row showed Work.
		assertTrue(workPosition > 0);

		// The click passes the row view, position and id as the list itself would for a user's
		// tap.
		list.performItemClick(adapter.getView(workPosition, null, list), workPosition, adapter.getItemId(workPosition));
		// leaving the screen writes the choices
		screen.pause().stop();

		assertEquals("0", value(work, "sync_events"));
		// Unchecking turns off both syncing and visibility of that calendar, while the other
		// calendar keeps sync_events 1.
		assertEquals("0", value(work, "visible"));
		assertEquals("1", value(home, "sync_events"));

		// coming back lists the calendars anew, and the earlier query no longer observes them
		int observers = shadowOf(app.getContentResolver()).getContentObservers(CalendarContract.Calendars.CONTENT_URI).size();
		// Added while the screen is stopped, so only a fresh query on restart can show it.
		calendar("Travel");
		screen.restart().resume();
		waitFor(() -> list.getAdapter().getCount() >= 4);
		// Four rows: the header and three calendars.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(observers, shadowOf(app.getContentResolver()).getContentObservers(CalendarContract.Calendars.CONTENT_URI).size());
	}


	@Test
	public void renamingACalendarRecordsItForTheNextSync() throws InterruptedException
	{
		long id = calendar("Work");
		Uri uri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, id);
		// The settings service for this one calendar, with the calendar row's uri also set as the
		// intent data.
		serve("org.dmfs.action.SETTINGS_MANAGER", uri, true);

		// the intent DavEntitySettingsActivity.startSettings sends
		Intent intent = new Intent(Intent.ACTION_EDIT).addCategory("org.dmfs.intent.category." + TYPE)
			.setDataAndType(uri, "vnd.android.cursor.item/vnd.org.dmfs.calendar").putExtra("org.dmfs.TITLE_HINT", "Work");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The first match for this EDIT intent, carrying the account-type category and the
		// calendar item MIME type, must be the settings activity.
		assertEquals(DavEntitySettingsActivity.class.getName(), app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name);

		ActivityController<DavEntitySettingsActivity> screen = Robolectric.buildActivity(DavEntitySettingsActivity.class, intent).setup();
		// The title field stays disabled until the calendar's settings have loaded, which is what
		// waitFor polls.
		final EditText title = (EditText) screen.get().findViewById(com.taltevel.auerswald.R.id.title);
		waitFor(title::isEnabled);
		assertTrue(title.isEnabled());

		// Setting the text is the edit, and stopping the screen saves it.
		title.setText("Private");
		screen.pause().stop();

		// The new name is written straight to the calendar row.
		assertEquals("Private", value(id, "calendar_displayName"));
		try (Cursor c = app.getContentResolver().query(uri, new String[] { "cal_sync10" }, null, null, null))
		{
			c.moveToFirst();
			// cal_sync10 holds a serialized key-value store; its PENDING_OPERATIONS entry maps
			// properties to values still to be sent.
			Map<CodecRegistry<?>, Object> pending = new SyncKeyValueStore().deserialize(CodecRegistry.DEFAULT, c.getBlob(0)).get(SyncKeys.PENDING_OPERATIONS);
			// A display name waiting under pending operations is what carries the rename into the
			// next sync.
			assertEquals("Private", pending.get(UriTypes.ContactsPropertySet.DISPLAY_NAME));
		}
		catch (java.io.IOException e)
		{
			// A blob that cannot be deserialized fails the test.
			throw new AssertionError(e);
		}
		// and the sync of the pending operations is asked for
		assertTrue(ShadowContentResolver.getStatus(account, CALENDAR).syncExtras.getBoolean("org.dmfs.SYNC_PENDING_OPERATIONS"));
	}


	@Test
	public void opensATaskListsSettings() throws InterruptedException
	{
		String tasks = app.getString(com.taltevel.auerswald.R.string.opentasks_authority);
		Robolectric.setupContentProvider(TaskProviderStandIn.class, tasks);
		ContentValues values = new ContentValues();
		values.put("account_name", account.name);
		values.put("account_type", account.type);
		values.put("list_name", "Errands");
		values.put("list_color", 0xff4caf50);
		// The insert returns the new list's uri, the same uri the settings button passes.
		Uri list = app.getContentResolver().insert(Uri.parse("content://" + tasks + "/tasklists"), values);

		// the list's settings button sends EDIT with the list's uri; Android resolves its type with the provider and picks the activity
		DavEntitySettingsActivity.startSettings(app, account, list, "Errands", 0xff4caf50);
		// startSettings only starts an activity, so the intent Robolectric recorded is taken back
		// and resolved here.
		Intent intent = shadowOf(app).getNextStartedActivity();
		// The class-level TypeResolvingPackageManager shadow is what lets the intent resolve by
		// the MIME type of the list uri.
		assertEquals(DavEntitySettingsActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		// The service is served after resolution, with the list uri as data, before the screen
		// binds it.
		serve("org.dmfs.action.SETTINGS_MANAGER", list, true);

		ActivityController<DavEntitySettingsActivity> screen = Robolectric.buildActivity(DavEntitySettingsActivity.class, intent).setup();
		final EditText title = (EditText) screen.get().findViewById(com.taltevel.auerswald.R.id.title);
		waitFor(title::isEnabled);
		assertTrue(title.isEnabled());
		// Once loaded, the title shows the list's name, "Errands".
		assertEquals("Errands", title.getText().toString());
	}
}
