/*
 * Points the e6.c_2 table base at the calendar provider's events URI, reached through the given
 * provider client.
 */
package calendar;

import android.content.ContentProviderClient;
import android.provider.CalendarContract;

public final class EventsTable extends e6.c_2<CalendarContract.Events> {

    public EventsTable(ContentProviderClient provider) {
        super(new e6.b_2<>(provider, CalendarContract.Events.CONTENT_URI));
    }
}
