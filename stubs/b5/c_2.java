// Stand-in for b5.c_2, a shortened library class: the calendar provider's events table
// (calendar.EventsTable) of a provider client.
package b5;

import android.content.ContentProviderClient;
import android.provider.CalendarContract;

import calendar.EventsTable;
import provider.query.DelegatingQuery;

public final class c_2 extends DelegatingQuery<CalendarContract.Events>
{
    public c_2(ContentProviderClient provider)
    {
        super(new EventsTable(provider));
    }
}
