// Stand-in for o7.d_2, a shortened library class: sets an event's exception dates ("exdate") to the
// given times, comma separated in iCalendar form (null when there are none).
package o7;

import android.content.ContentProviderOperation;
import android.provider.CalendarContract;

import app.query.Scope;
import app.query.ValuesBuilder;
import time.CalendarTime;

public final class d_2<T> implements ValuesBuilder<T>
{
    private final Iterable<? extends CalendarTime> times;

    public d_2(Iterable<? extends CalendarTime> times)
    {
        this.times = times;
    }

    @Override
    public ContentProviderOperation.Builder applyTo(Scope scope, ContentProviderOperation.Builder builder)
    {
        StringBuilder exdate = new StringBuilder();
        for (CalendarTime time : times)
        {
            if (time == null)
            {
                continue;
            }
            if (exdate.length() > 0)
            {
                exdate.append(',');
            }
            exdate.append(time);
        }
        return builder.withValue(CalendarContract.Events.EXDATE, exdate.length() == 0 ? null : exdate.toString());
    }
}
