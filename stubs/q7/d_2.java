// Stand-in for q7.d_2, a shortened library class: the exception dates of an event's values
// (app.calendar.event.ExceptionDatesFragmentFactory).
package q7;

import android.provider.CalendarContract;

import app.calendar.event.ExceptionDatesFragmentFactory;
import app.query.ColumnValues;
import sequences.DelegatingIterable;
import time.CalendarTime;

public final class d_2 extends DelegatingIterable<CalendarTime>
{
    public d_2(ColumnValues<CalendarContract.Events> values)
    {
        super(new ExceptionDatesFragmentFactory(values));
    }
}
