/*
 * Iterates the calendar rows of one account. The calendars table is scoped to the account and then
 * wrapped in an authenticated query for the same account. That query is run with the given columns
 * and selection.
 */
package calendars;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.provider.CalendarContract;

import iterables.DelegatingIterable;
import iterables.QueryIterable;
import provider.query.AccountQuery;
import provider.query.AuthenticatedQuery;
import app.query.ColumnList;
import app.query.Projection;
import app.db.selection.OrSelection;
import calendar.CalendarsTable;

/**
 * Iterable that queries all calendars of a certain account, optionally filtered by a selection.
 */
public final class CalendarsSync extends DelegatingIterable<CalendarContract.Calendars>
{
    public CalendarsSync(ContentProviderClient client, final Account account,
            final ColumnList<CalendarContract.Calendars> columns)
    {
        // Delegates to the four-argument constructor, passing a new OrSelection built with no
        // operands as the selection.
        this(client, account, columns, new OrSelection());
    }


    public CalendarsSync(ContentProviderClient client, final Account account,
            final ColumnList<CalendarContract.Calendars> columns,
            final Projection<CalendarContract.Calendars> selection)
    {
        // The same account object feeds both the inner AccountQuery and the outer
        // AuthenticatedQuery.
        super(new QueryIterable<>(
                new AuthenticatedQuery<>(
                        account,
                        new AccountQuery<>(account, new CalendarsTable(client))),
                columns,
                selection));
    }
}
