/*
 * Turns the event's comma-separated exdate column into a lazy sequence of CalendarTime values, one
 * for each listed entry. When the column gives no value, OrDefault substitutes an empty sequence,
 * so nothing is parsed.
 */
package app.calendar.event;

import android.provider.CalendarContract;

import app.query.ColumnValues;

import fallback.OrDefault;

import iterables.EmptyIterable;
import iterables.SplitIterable;

import mapping.Transform;

import sequences.DelegatingIterable;

import time.CalendarTime;

public final class ExceptionDatesFragmentFactory extends DelegatingIterable<CalendarTime>
{
    public ExceptionDatesFragmentFactory(ColumnValues<CalendarContract.Events> values)
    {
        // The lambda receives each split piece of exdate, whatever its parameter is called. For
        // example, an exdate with two comma-separated entries yields two CalendarTime values.
        super(new Transform<>(timeZone -> buildException(values, timeZone),
                (Iterable<CharSequence>) new OrDefault<>(values.read("exdate", ExceptionDatesFragmentFactory::splitDates), EmptyIterable.instance()).value()));
    }


    private static CalendarTime buildException(ColumnValues<CalendarContract.Events> eventValues, CharSequence timeZone)
    {
        // The zone from eventTimezone, or UTC when the column gives none, goes first and the piece
        // of exdate goes second. Every piece of one event shares that same zone.
        return CalendarTime.parse(new OrDefault<>(eventValues.read("eventTimezone", ExceptionDatesFragmentFactory::identity), "UTC").value(), timeZone.toString());
    }


    /**
     * Passes the column's raw string through unchanged, so read yields the stored text itself.
     */
    private static String identity(String v) {return v;}


    private static SplitIterable splitDates(String dates)
    {
        return new SplitIterable(dates, ',');
    }
}
