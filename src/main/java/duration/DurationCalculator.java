package duration;

import java.text.ParseException;

/**
 * A duration value (RFC 5545, section 3.3.6), like <code>-PT15M</code>, <code>P1W</code> or <code>P1DT2H</code>.
 */
public class DurationCalculator
{
	private final static long SECOND = 1000L;
	private final static long MINUTE = 60 * SECOND;
	private final static long HOUR = 60 * MINUTE;
	private final static long DAY = 24 * HOUR;
	private final static long WEEK = 7 * DAY;

	/**
	 * 1 or -1.
	 */
	public int sign = 1;
	public int weeks;
	public int days;
	public int hours;
	public int minutes;
	public int seconds;


	/**
	 * Parses a duration strictly.
	 */
	public void parse(String value) throws ParseException
	{
		parse(value, false);
	}


	/**
	 * Parses a duration. A lax parse ignores case and white space, accepts weeks together with other units and a missing 'T' before hours, minutes
	 * and seconds (minutes then need the 'T' to tell them from months, which durations don't have, so 'M' means minutes).
	 */
	public void parse(String value, boolean lax) throws ParseException
	{
		if (value == null)
		{
			throw new ParseException("missing duration", 0);
		}
		String s = lax ? value.replaceAll("\\s", "").toUpperCase(java.util.Locale.ENGLISH) : value;
		int len = s.length();
		int i = 0;
		int newSign = 1;
		int w = 0, d = 0, h = 0, m = 0, sec = 0;
		if (i < len && (s.charAt(i) == '+' || s.charAt(i) == '-'))
		{
			newSign = s.charAt(i) == '-' ? -1 : 1;
			++i;
		}
		if (i >= len || s.charAt(i) != 'P')
		{
			throw new ParseException("duration must start with P: '" + value + "'", i);
		}
		++i;
		boolean time = false;
		boolean any = false;
		while (i < len)
		{
			char c = s.charAt(i);
			if (c == 'T')
			{
				if (time)
				{
					throw new ParseException("duplicate T in '" + value + "'", i);
				}
				time = true;
				++i;
				continue;
			}
			int start = i;
			while (i < len && Character.isDigit(s.charAt(i)))
			{
				++i;
			}
			if (start == i || i >= len)
			{
				throw new ParseException("invalid duration '" + value + "'", i);
			}
			int n = Integer.parseInt(s.substring(start, i));
			char unit = s.charAt(i++);
			any = true;
			if (unit == 'W' && !time)
			{
				w = n;
			}
			else if (unit == 'D' && !time)
			{
				d = n;
			}
			else if (unit == 'H' && (time || lax))
			{
				h = n;
			}
			else if (unit == 'M' && (time || lax))
			{
				m = n;
			}
			else if (unit == 'S' && (time || lax))
			{
				sec = n;
			}
			else
			{
				throw new ParseException("invalid unit " + unit + " in '" + value + "'", i - 1);
			}
		}
		if (!any)
		{
			throw new ParseException("empty duration '" + value + "'", i);
		}
		if (!lax && w != 0 && (d != 0 || h != 0 || m != 0 || sec != 0))
		{
			throw new ParseException("weeks can't be combined with other units in '" + value + "'", 0);
		}
		sign = newSign;
		weeks = w;
		days = d;
		hours = h;
		minutes = m;
		seconds = sec;
	}


	/**
	 * Returns the duration in milliseconds, negative for negative durations.
	 */
	public long getMillis()
	{
		return sign * (weeks * WEEK + days * DAY + hours * HOUR + minutes * MINUTE + seconds * SECOND);
	}


	public long getTotalSeconds()
	{
		return getMillis() / SECOND;
	}


	/**
	 * Sets the duration from milliseconds: whole weeks if it is a multiple of a week, days and time otherwise.
	 */
	public void setFromMillis(long millis)
	{
		sign = millis < 0 ? -1 : 1;
		long rest = Math.abs(millis) / SECOND;
		weeks = days = hours = minutes = seconds = 0;
		if (rest != 0 && rest % (WEEK / SECOND) == 0)
		{
			weeks = (int) (rest / (WEEK / SECOND));
			return;
		}
		days = (int) (rest / (DAY / SECOND));
		rest %= DAY / SECOND;
		hours = (int) (rest / (HOUR / SECOND));
		rest %= HOUR / SECOND;
		minutes = (int) (rest / (MINUTE / SECOND));
		seconds = (int) (rest % (MINUTE / SECOND));
	}


	/**
	 * Returns the same duration with each unit in its range (e.g. <code>PT90M</code> becomes <code>PT1H30M</code>).
	 */
	public DurationCalculator normalized()
	{
		DurationCalculator result = new DurationCalculator();
		result.setFromMillis(getMillis());
		return result;
	}


	public void set(DurationCalculator other)
	{
		sign = other.sign;
		weeks = other.weeks;
		days = other.days;
		hours = other.hours;
		minutes = other.minutes;
		seconds = other.seconds;
	}


	/**
	 * Returns the given time plus this duration.
	 */
	public long addTo(long millis)
	{
		return millis + getMillis();
	}


	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder(16);
		if (sign < 0 && getMillis() != 0)
		{
			result.append('-');
		}
		result.append('P');
		int d = days;
		if (weeks != 0)
		{
			if (d == 0 && hours == 0 && minutes == 0 && seconds == 0)
			{
				return result.append(weeks).append('W').toString();
			}
			d += weeks * 7;
		}
		if (d != 0)
		{
			result.append(d).append('D');
		}
		if (hours != 0 || minutes != 0 || seconds != 0)
		{
			result.append('T');
			if (hours != 0)
			{
				result.append(hours).append('H');
			}
			if (minutes != 0)
			{
				result.append(minutes).append('M');
			}
			if (seconds != 0)
			{
				result.append(seconds).append('S');
			}
		}
		else if (d == 0)
		{
			result.append("T0S");
		}
		return result.toString();
	}
}
