package time.compat;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Maps the time zone ids found in calendar data (Olson ids, ids with vendor prefixes like <code>/mozilla.org/.../Europe/Berlin</code>, or ids of
 * VTIMEZONE definitions the system doesn't know) to Olson ids the system knows.
 */
public final class TimeZoneRegistry
{
	/**
	 * Ids of VTIMEZONE definitions mapped to a system zone with the same offsets.
	 */
	private final static Map<String, String> customZones = new HashMap<String, String>();


	private TimeZoneRegistry()
	{
	}


	private static boolean isKnown(String id)
	{
		return id != null && TimeZone.getTimeZone(id).getID().equals(id);
	}


	/**
	 * Returns an Olson id for the given id, or the id itself if no better one is known.
	 */
	public static String toOlsonId(String id)
	{
		if (id == null)
		{
			return null;
		}
		String tzid = id.trim();
		if (tzid.length() > 1 && tzid.startsWith("\"") && tzid.endsWith("\""))
		{
			tzid = tzid.substring(1, tzid.length() - 1);
		}
		synchronized (customZones)
		{
			String custom = customZones.get(tzid);
			if (custom != null && !isKnown(tzid))
			{
				return custom;
			}
		}
		if (isKnown(tzid))
		{
			return tzid;
		}
		// vendor prefixes like "/mozilla.org/20050126_1/Europe/Berlin" or "/softwarestudio.org/Olson_20011030_5/America/New_York"
		String[] parts = tzid.split("/");
		for (int i = 0; i < parts.length - 1; ++i)
		{
			StringBuilder candidate = new StringBuilder(parts[i]);
			for (int j = i + 1; j < parts.length; ++j)
			{
				candidate.append('/').append(parts[j]);
			}
			if (isKnown(candidate.toString()))
			{
				return candidate.toString();
			}
		}
		return tzid;
	}


	/**
	 * Registers a time zone defined by a VTIMEZONE: its id is mapped to a system zone with the same standard and daylight offsets (in milliseconds).
	 * 
	 * @param southern
	 *            whether standard time starts in the first half of the year (daylight saving time is around January).
	 */
	public static void addTimeZone(String id, long stdOffset, long dstOffset, boolean useDaylight, boolean southern)
	{
		if (id == null || id.length() == 0 || isKnown(id))
		{
			return;
		}
		String best = null;
		int bestScore = -1;
		for (String candidate : TimeZone.getAvailableIDs((int) stdOffset))
		{
			TimeZone zone = TimeZone.getTimeZone(candidate);
			if (zone.useDaylightTime() != useDaylight || useDaylight && zone.getDSTSavings() != dstOffset - stdOffset)
			{
				continue;
			}
			int score = 0;
			if (useDaylight)
			{
				Calendar january = Calendar.getInstance(zone);
				january.set(Calendar.MONTH, Calendar.JANUARY);
				january.set(Calendar.DAY_OF_MONTH, 15);
				if (zone.inDaylightTime(january.getTime()) == southern)
				{
					score += 2;
				}
			}
			if (candidate.indexOf('/') > 0 && !candidate.startsWith("Etc/") && !candidate.startsWith("SystemV/"))
			{
				score += 1;
			}
			if (score > bestScore)
			{
				best = candidate;
				bestScore = score;
			}
		}
		if (best != null)
		{
			synchronized (customZones)
			{
				customZones.put(id, best);
			}
		}
	}
}
