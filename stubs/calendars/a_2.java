// Stand-in for calendars.a_2, a shortened library class: the calendars of an account
// (calendars.CalendarsSync).
package calendars;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.provider.CalendarContract;

import app.query.ColumnList;
import iterables.DelegatingIterable;

public final class a_2 extends DelegatingIterable<CalendarContract.Calendars>
{
    public a_2(ContentProviderClient provider, Account account, ColumnList<CalendarContract.Calendars> columns)
    {
        super(new CalendarsSync(provider, account, columns));
    }
}
