/*
 * Checks that the app's event details screen, reached through the calendar app's custom-event
 * action, shows only the attachments stored for the event it is handed. The test fills the
 * calendar provider's extended properties for two events and resolves the intent to confirm which
 * activity receives it. It then starts that activity and polls its list until rows arrive.
 */
package eventdetails;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.calendar.CalendarProviderStandIn;

import org.dmfs.caldav.lib.ExtendedEventDetailsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The calendar app hands an event of the app's calendars over (ACTION_HANDLE_CUSTOM_EVENT): the app's details screen lists that event's
 * attachments, and only those.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtendedEventDetailsTest
{
	private static final String URL = "https://example.com/docs/agenda.pdf";


	private static void property(long eventId, String name, String value)
	{
		ContentValues values = new ContentValues();
		values.put("event_id", eventId);
		values.put("name", name);
		values.put("value", value);
		// Writes one extended-property row, keyed by event id, into the calendar provider; it
		// needs the provider set up first.
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.android.calendar/extendedproperties"), values);
	}


	@Test
	public void showsTheAttachmentsOfTheEvent() throws Exception
	{
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
		property(42, "LinkedAttachment", "{\"_s\":\"" + URL + "\",\"url\":\"" + URL + "\",\"size\":\"2097152\"}");
		// Event 42 gets one attachment and one other property, and event 43 gets another
		// attachment. The single expected row therefore checks both the property-name filter and
		// the event-id filter.
		property(42, "color", "{}");
		property(43, "LinkedAttachment", "{\"_s\":\"https://example.com/other\",\"url\":\"https://example.com/other\",\"size\":\"0\"}");

		// what the calendar app starts, with the type Android resolves for the event's URI
		Intent intent = new Intent("android.provider.calendar.action.HANDLE_CUSTOM_EVENT");
		intent.setDataAndType(Uri.parse("content://com.android.calendar/events/42"), "vnd.android.cursor.item/event");
		intent.putExtra("customAppUri", "org.dmfs.caldav.eventdetails.id:42");
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		assertEquals(ExtendedEventDetailsActivity.class.getName(), target.activityInfo.name);

		Activity activity = Robolectric.buildActivity(ExtendedEventDetailsActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Polls up to 300 times, about 10 ms apart, running the main looper each time, until the
		// list's adapter has rows.
		for (int i = 0; i < 300 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); ++i)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, list.getAdapter().getCount());
		// Gives the list a size before a row view is built from the adapter.
		list.layout(0, 0, 480, 800);
		View row = list.getAdapter().getView(0, null, list);
		// The row title is the attachment's url. The stored size of 2097152 bytes divided by
		// 1048576 gives 2.0, shown with one decimal.
		assertEquals(URL, ((TextView) row.findViewById(android.R.id.title)).getText().toString());
		// its size, in megabytes
		assertEquals("2.0 MB", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
	}
}
