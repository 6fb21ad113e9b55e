/*
 * A table handle for the Events content URI; its static block builds and discards one instance
 * when the class is initialised.
 */
package calendar.provider;

import android.provider.CalendarContract;

import table.BaseTable;
import table.UriSpec;

public final class EventsTable extends BaseTable<CalendarContract.Events> {
    static {
        new EventsTable();
    }

    public EventsTable() {
        super(new UriSpec<>(CalendarContract.Events.CONTENT_URI));
    }
}
