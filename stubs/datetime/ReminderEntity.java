// Stand-in for datetime.ReminderEntity, the date-time library's DateTime: a point in time in UTC, read
// as its fields (the month is zero-based).
package datetime;

import java.util.Calendar;
import java.util.TimeZone;

public final class ReminderEntity
{
    private final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));


    /**
     * The time of the given milliseconds since the epoch.
     */
    public ReminderEntity(long timestamp)
    {
        calendar.setTimeInMillis(timestamp);
    }


    /**
     * The time of an RFC 3339 UTC string like "2020-01-01T00:00:00Z".
     */
    public static ReminderEntity parse(String time)
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(Integer.parseInt(time.substring(0, 4)), Integer.parseInt(time.substring(5, 7)) - 1, Integer.parseInt(time.substring(8, 10)),
                Integer.parseInt(time.substring(11, 13)), Integer.parseInt(time.substring(14, 16)), Integer.parseInt(time.substring(17, 19)));
        return new ReminderEntity(calendar.getTimeInMillis());
    }


    public int getYear()
    {
        return calendar.get(Calendar.YEAR);
    }


    public int getMonth()
    {
        return calendar.get(Calendar.MONTH);
    }


    public int getDayOfMonth()
    {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }


    public int getHours()
    {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }


    public int getMinutes()
    {
        return calendar.get(Calendar.MINUTE);
    }


    public int getSeconds()
    {
        return calendar.get(Calendar.SECOND);
    }
}
