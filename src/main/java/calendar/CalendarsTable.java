/*
 * Points the e6.c_2 table base at the calendar provider's calendars URI, reached through the given
 * provider client.
 */
package calendar;

import android.content.ContentProviderClient;
import android.provider.CalendarContract;

public final class CalendarsTable extends e6.c_2<CalendarContract.Calendars> {

    public CalendarsTable(ContentProviderClient provider) {
        super(new e6.b_2<>(provider, CalendarContract.Calendars.CONTENT_URI));
    }
}
