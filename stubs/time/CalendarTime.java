// Stand-in for the date-time library's calendar time: an instant in a time zone, or an all-day date.
// parse() reads the iCalendar forms "yyyyMMdd" (all-day), "yyyyMMdd'T'HHmmss" (local time in the given
// zone) and "yyyyMMdd'T'HHmmss'Z'" (UTC).
package time;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public final class CalendarTime
{
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private final TimeZone timeZone;
    private final long timestamp;
    private final boolean allDay;

    public CalendarTime(TimeZone timeZone, long timestamp)
    {
        this(timeZone, timestamp, false);
    }

    private CalendarTime(TimeZone timeZone, long timestamp, boolean allDay)
    {
        this.timeZone = timeZone;
        this.timestamp = timestamp;
        this.allDay = allDay;
    }

    public static CalendarTime parse(String timeZoneId, String value)
    {
        String v = value.trim();
        boolean utc = v.endsWith("Z");
        TimeZone zone = utc ? UTC : TimeZone.getTimeZone(timeZoneId);
        Calendar calendar = new GregorianCalendar(v.length() == 8 ? UTC : zone, Locale.US);
        calendar.clear();
        calendar.set(Integer.parseInt(v.substring(0, 4)), Integer.parseInt(v.substring(4, 6)) - 1, Integer.parseInt(v.substring(6, 8)));
        if (v.length() == 8)
        {
            return new CalendarTime(UTC, calendar.getTimeInMillis(), true);
        }
        if (v.length() < 15 || v.charAt(8) != 'T')
        {
            throw new IllegalArgumentException("Not a date-time: " + value);
        }
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(v.substring(9, 11)));
        calendar.set(Calendar.MINUTE, Integer.parseInt(v.substring(11, 13)));
        calendar.set(Calendar.SECOND, Integer.parseInt(v.substring(13, 15)));
        return new CalendarTime(zone, calendar.getTimeInMillis());
    }

    /**
     * The all-day date of this time's local date.
     */
    public CalendarTime toAllDay()
    {
        if (allDay)
        {
            return this;
        }
        Calendar local = new GregorianCalendar(timeZone, Locale.US);
        local.setTimeInMillis(timestamp);
        Calendar date = new GregorianCalendar(UTC, Locale.US);
        date.clear();
        date.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        return new CalendarTime(UTC, date.getTimeInMillis(), true);
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public TimeZone getTimeZone()
    {
        return timeZone;
    }

    public boolean isAllDay()
    {
        return allDay;
    }

    /**
     * The iCalendar form of this time: "yyyyMMdd" for an all-day date, otherwise the UTC time
     * "yyyyMMdd'T'HHmmss'Z'".
     */
    @Override
    public String toString()
    {
        Calendar c = new GregorianCalendar(UTC, Locale.US);
        c.setTimeInMillis(timestamp);
        String date = String.format(Locale.US, "%04d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        if (allDay)
        {
            return date;
        }
        return date + String.format(Locale.US, "T%02d%02d%02dZ", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }
}
