/*
 * A table handle for the calendar provider's calendars, built on the Calendars content URI.
 */
package calendar.provider;

import android.provider.CalendarContract;

import table.BaseTable;
import table.UriSpec;

public final class CalendarsTable extends BaseTable<CalendarContract.Calendars> {
    public CalendarsTable() {
        super(new UriSpec<>(CalendarContract.Calendars.CONTENT_URI));
    }
}
