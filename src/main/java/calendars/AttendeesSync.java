/*
 * Queries attendee rows. It wraps an attendees table, built on the given provider client, in a
 * filter keyed by the owner account, then runs the given columns and selection through a query
 * iterable that this class delegates to.
 */
package calendars;

import android.content.ContentProviderClient;
import android.provider.CalendarContract;

import iterables.DelegatingIterable;
import iterables.QueryIterable;
import provider.query.FilterQuery;
import app.query.ColumnList;
import app.query.Projection;
import calendar.AttendeesTable;

/**
 * Iterable that queries attendees, filtered by the given selection.
 */
public final class AttendeesSync extends DelegatingIterable<CalendarContract.Attendees>
{
    public AttendeesSync(ContentProviderClient client, final ColumnList<CalendarContract.Attendees> columns,
            final Projection<CalendarContract.Attendees> selection, final String ownerAccount)
    {
        super(new QueryIterable<>(
                new FilterQuery<>(ownerAccount, new AttendeesTable(client)),
                columns,
                selection));
    }

}
