/*
 * Iterates event rows from a caller-supplied loader. Every query adds a requirement that
 * original_id is not null to the caller's selection before the columns and the combined selection
 * reach a query iterable.
 */
package calendars;

import android.provider.CalendarContract;

import iterables.DelegatingIterable;
import iterables.QueryIterable;
import app.query.ColumnList;
import app.query.CursorLoader;
import app.query.Projection;
import app.db.selection.AndSelection;
import app.db.selection.IsNotNullSelection;

/**
 * Iterable that queries all events with a non-null original id, filtered by the given selection.
 */
public final class EventsSync extends DelegatingIterable<CalendarContract.Events>
{
    public EventsSync(final CursorLoader<CalendarContract.Events> query,
            final ColumnList<CalendarContract.Events> columns,
            Projection<CalendarContract.Events> selection)
    {
        // The caller's selection is joined with AND, so it can only narrow the original_id filter
        // and never widen it.
        super(new QueryIterable<>(
                query,
                columns,
                new AndSelection<>(
                        new IsNotNullSelection<CalendarContract.Events>("original_id"),
                        selection))) ;
    }
}
