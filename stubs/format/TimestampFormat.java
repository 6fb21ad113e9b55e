// Stand-in for the date-time library's timestamp format: a time in milliseconds since the epoch as an
// HTTP date (RFC 1123, in GMT), the form the DAV-Push expires element takes.
package format;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class TimestampFormat
{
    public static String format(long timestamp)
    {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(timestamp));
    }


    private TimestampFormat()
    {
    }
}
