/*
 * Builds the CalendarTime stored in originalInstanceTime, or null when that column gives no value.
 * The long timestamp is placed in the zone from eventTimezone, with UTC as the fallback. When
 * originalAllDay is "1", the time is turned into an all-day value.
 */
package app.calendar.event;

import android.provider.CalendarContract;

import java.util.TimeZone;

import app.query.ColumnValues;

import delegating.DelegatingValue;

import fallback.OrDefault;

import lazy.transform.MappedOptional;

import time.CalendarTime;

public final class OriginalInstanceFragmentFactory extends DelegatingValue<CalendarTime>
{
    public OriginalInstanceFragmentFactory(ColumnValues<CalendarContract.Events> values)
    {
        // Read converts the raw string first, then MappedOptional applies the all-day flag.
        // OrDefault falls back to emptyFragment only when read produced nothing.
        super(new OrDefault<>(new MappedOptional<>(instance -> filterOriginalInstance(values, instance), values.read("originalInstanceTime", value -> buildOriginalInstance(values, value))), OriginalInstanceFragmentFactory::emptyFragment));
    }

    private static CalendarTime filterOriginalInstance(ColumnValues<CalendarContract.Events> v, CalendarTime instance)
    {
        // Only the exact string "1" counts as all-day. A missing column defaults to false, so "0"
        // and absence both keep the timed instance.
        return new OrDefault<>(v.read("originalAllDay", "1"::equals), false).value() ? instance.toAllDay() : instance;
    }

    private static CalendarTime buildOriginalInstance(ColumnValues<CalendarContract.Events> values, String instant)
    {
        String timeZone = new OrDefault<>(values.read("eventTimezone", OriginalInstanceFragmentFactory::identity), "UTC").value();

        // Long.parseLong throws NumberFormatException on non-numeric text. TimeZone.getTimeZone
        // returns GMT for an id it does not know.
        return new CalendarTime(TimeZone.getTimeZone(timeZone), Long.parseLong(instant));
    }

    private static String identity(String in) {return in;}

    /**
     * A null result marks an event that has no original instance.
     */
    private static CalendarTime emptyFragment() {return null;}
}
