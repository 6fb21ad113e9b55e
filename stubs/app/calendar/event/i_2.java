// Stand-in for app.calendar.event.i_2, a shortened library class: the original instance time of an
// event exception's values (app.calendar.event.OriginalInstanceFragmentFactory).
package app.calendar.event;

import android.provider.CalendarContract;

import app.query.ColumnValues;
import delegating.DelegatingValue;
import time.CalendarTime;

public final class i_2 extends DelegatingValue<CalendarTime>
{
    public i_2(ColumnValues<CalendarContract.Events> values)
    {
        super(new OriginalInstanceFragmentFactory(values));
    }
}
