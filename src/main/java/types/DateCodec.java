package types;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Converts between vCard date values (<code>BDAY</code>, <code>ANNIVERSARY</code>, ...) and {@link Date}s. Dates are read in the basic
 * (<code>19960415</code>) and the extended (<code>1996-04-15</code>) form, with an optional time part that is ignored, and written in the extended form
 * of vCard 3.0. All dates are midnight UTC.
 */
public final class DateCodec
{
	private DateCodec()
	{
	}


	private static SimpleDateFormat format(String pattern)
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		return format;
	}


	public static String format(Date date)
	{
		return format("yyyy-MM-dd").format(date);
	}


	public static Date parse(String value) throws ParseException
	{
		if (value == null)
		{
			throw new ParseException("missing date", 0);
		}
		String date = value.trim();
		int t = date.indexOf('T');
		if (t >= 0)
		{
			date = date.substring(0, t);
		}
		if (date.length() == 10 && date.charAt(4) == '-')
		{
			return format("yyyy-MM-dd").parse(date);
		}
		if (date.length() == 8 && Character.isDigit(date.charAt(0)))
		{
			return format("yyyyMMdd").parse(date);
		}
		throw new ParseException("unsupported date '" + value + "'", 0);
	}
}
