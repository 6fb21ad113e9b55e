package time.compat;

import android.text.format.Time;

import java.util.Calendar;
import java.util.TimeZone;

@SuppressWarnings("deprecation")
public class LongRangeTime extends Time
{

    public LongRangeTime(String tz)
    {
        super(tz);
    }


    @Override
    public long normalize(boolean ignoreDst)
    {
        // The whole of day 19 already takes the Calendar path, so super only sees dates well below
        // the 32-bit seconds limit.
        if (year < 2038 || year == 2038 && month == 0 && monthDay < 19)
        {
            return super.normalize(ignoreDst);
        }

        /* just compute the extra fields as the year is beyond the supported range */
        long timeval = toMillis(false);
        set(timeval);
        // ignoreDst has no effect here; set() has refilled weekDay and yearDay from the computed
        // millis.
        return timeval;
    }

    @Override
    public boolean parse(String s)
    {
        // Only the text before the first '/' is parsed, so "A/B" parses as "A".
        int pos = s.indexOf('/');
        return super.parse(pos >= 0 ? s.substring(0, pos) : s);
    }

    /**
     * Sets the time from the given milliseconds value, using a Calendar for values beyond the range supported by Time.
     */
    @Override
    public void set(long millis)
    {
        // 2147483647000 is Integer.MAX_VALUE seconds in milliseconds, the largest instant the
        // 32-bit path handles.
        if (millis <= 2147483647000L)
        {
            super.set(millis);
        }
        else
        {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
            cal.setTimeInMillis(millis);
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            monthDay = cal.get(Calendar.DAY_OF_MONTH);
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
            second = cal.get(Calendar.SECOND);
            // Time counts week days and year days from 0, Calendar from 1
            weekDay = cal.get(Calendar.DAY_OF_WEEK) - 1;
            yearDay = cal.get(Calendar.DAY_OF_YEAR) - 1;
        }
    }

    @Override
    public long toMillis(boolean ignoreDst)
    {
        if (year < 2038 || year == 2038 && month == 0 && monthDay < 19)
        {
            return super.toMillis(ignoreDst);
        }

        /* convert year, month and day to milliseconds using Calendar */
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        // Lenient mode lets out-of-range fields roll over, e.g. month 12 becomes January of the
        // next year.
        calendar.setLenient(true);
        // Time and Calendar share 0-based months and 1-based days, so fields pass through
        // unchanged.
        calendar.set(year, month, monthDay, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Override
    public void switchTimezone(String timezone)
    {
        if (year < 2038 || year == 2038 && month == 0 && monthDay < 19)
        {
            super.switchTimezone(timezone);
        }
        else
        {
            // Millis must be taken in the old zone before the field changes; set() then rebuilds
            // the fields for the new zone.
            long millis = toMillis(false);
            this.timezone = timezone;
            set(millis);
        }
    }
}
