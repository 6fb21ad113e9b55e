/*
 * Points the e6.c_2 table base at the calendar provider's attendees URI, reached through the given
 * provider client.
 */
package calendar;

import android.content.ContentProviderClient;
import android.provider.CalendarContract;

public final class AttendeesTable extends e6.c_2<CalendarContract.Attendees> {

    public AttendeesTable(ContentProviderClient provider) {
        super(new e6.b_2<>(provider, CalendarContract.Attendees.CONTENT_URI));
    }
}
