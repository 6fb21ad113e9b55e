// Stand-in for p7.b_2, a shortened library class: the rows of the calendar provider's attendees
// table that match a selection, sorted by the given column.
package p7;

import android.content.ContentProviderClient;
import android.provider.CalendarContract;

import app.query.ColumnList;
import app.query.Projection;
import calendar.AttendeesTable;
import iterables.DelegatingIterable;
import iterables.QueryIterable;
import provider.query.FilterQuery;

public final class b_2 extends DelegatingIterable<CalendarContract.Attendees>
{
    public b_2(ContentProviderClient provider, ColumnList<CalendarContract.Attendees> columns, Projection<CalendarContract.Attendees> selection, String sortOrder)
    {
        super(new QueryIterable<>(new FilterQuery<>(sortOrder, new AttendeesTable(provider)), columns, selection));
    }
}
