/*
 * Holds a calendar property whose value is a comma-separated list of dates or date-times, and
 * converts between the raw content line and a list of Time objects. Reading is lazy: getTimes
 * takes the timezone from TZID (unless VALUE=DATE is set), passes the raw value to parseList and
 * caches the result. setTimes goes the other way: it drops TZID, sets or removes VALUE=DATE and
 * writes the list through formatList in UTC.
 */
package org.dmfs.mimedir.icalendar;

import android.text.TextUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import core.ContentLine;

import exceptions.PropertyNotFoundException;

import time.compat.LongRangeTime;
import time.compat.TimeZoneRegistry;

import util.CertificateUtils;

public class DateTimeListEntity extends VCalendarEntity
{
	/**
	 * Parsed list cache; null means the line has not been parsed yet, so the first getTimes call
	 * parses it.
	 */
	private List<Time> times = null;


	public DateTimeListEntity(String property, String group, ArrayList<Time> times)
	{
		super(new ContentLine(property, group));
		try
		{
			setTimes(times);
		}
		catch(PropertyNotFoundException e)
		{
			e.printStackTrace();
		}
	}


	public DateTimeListEntity(ContentLine line)
	{
		super(line);
	}


	public static List<Time> parseList(String value, String tz)
	{
		List<Time> times = new ArrayList<Time>();
		if (TextUtils.isEmpty(value))
		{
			return times;
		}
		if (value.startsWith("00:") || value.startsWith("30:"))
		{
			/*
			 * Remove a leading "00:" or "30:" prefix. Other prefixes (like timezones starting with + or -) are kept.
			 */
			value = value.substring(3);
		}
		if (tz == null)
		{
			tz = TimeZone.getDefault().getID(); // assume local timezone by default
		}
		// test for datetime with timezone
		int i = value.indexOf(';');
		// Only a semicolon after position 0 counts; the text before it replaces tz, so "X;V1,V2"
		// gives tz "X" and value "V1,V2".
		if (i > 0)
		{
			tz = value.substring(0, i);
			value = value.substring(i + 1);
		}
		List<String> datestrings = CertificateUtils.split(value, ",");
		try
		{
			for (String item : datestrings)
			{
				if (item == null || item.length() == 0)
				{
					continue;
				}
				if (item.contains("-"))
				{
					item = item.replace("-", "");
				}
				// An eight-character item followed by Z loses the Z before parsing.
				if (item.length() == 9 && item.charAt(8) == 'Z')
				{
					item = item.substring(0, 8);
				}
				// Each item gets its own time object in tz; items that fail to parse are skipped,
				// so the result can be shorter than the list.
				LongRangeTime time = new LongRangeTime(tz);
				try
				{
					time.parse(item); // parse the value
					if (time.allDay)
					{
						if (time.timezone != Time.TIMEZONE_UTC)
						{
							time.timezone = Time.TIMEZONE_UTC;
						}
					}
					times.add(time);
				}
				catch(Exception e)
				{
					// ignore bad date strings.
				}
			}
		}
		catch(Exception e)
		{
			throw new IllegalArgumentException("could not parse datetime list '" + value + "'", e);
		}
		return times;
	}


	/**
	 * Non-all-day entries are switched to tz (UTC when null) and all-day entries to UTC, then
	 * joined with commas; switchTimezone changes the passed Time objects themselves.
	 */
	public static String formatList(List<Time> times, String tz)
	{
		List<String> dates = new ArrayList<String>();
		if (tz == null)
		{
			tz = Time.TIMEZONE_UTC;
		}
		for (Time t : times)
		{
			try
			{
				if (t.allDay && !Time.TIMEZONE_UTC.equals(t.timezone))
				{
					t.switchTimezone(Time.TIMEZONE_UTC);
				}
				else if (!t.allDay)
				{
					t.switchTimezone(tz);
				}
				dates.add(t.format2445());
			}
			catch(Exception e)
			{
				// A failure on any entry aborts the whole list, and the message carries that
				// entry's fields.
				throw new IllegalArgumentException(CertificateUtils.join(" ", "couldn't serialize date:", Boolean.toString(t.allDay), Integer.toString(t.year), Integer
					.toString(t.month), Integer.toString(t.monthDay), Integer.toString(t.hour), Integer.toString(t.minute), Integer.toString(t.second)), e);
			}
		}
		return TextUtils.join(",", dates);
	}


	public List<Time> getTimes()
	{
		if (times == null)
		{
			String tz = TimeZone.getDefault().getID(); // assume local timezone by default
			String val = line.getValue();

			// When VALUE=DATE is set, TZID is ignored and the device default timezone is kept.
			if (line.hasParam("TZID") && !line.hasParameterValue("VALUE", "DATE"))
			{
				// take timezone from parameters
				tz = line.getParam("TZID");
				tz = TimeZoneRegistry.toOlsonId(tz);
			}
			times = parseList(val, tz);
		}
		return times;
	}


	public void setTimes(List<Time> times) throws PropertyNotFoundException
	{
		this.times = times;
		// TZID is dropped because formatList below writes every non-all-day entry in UTC.
		line.removeParam("TZID");
		// Only the first entry decides VALUE=DATE; an empty or null list removes it.
		if (times != null && times.size() > 0 && times.get(0).allDay)
		{
			line.setParam("VALUE", "DATE");
		}
		else
		{
			line.removeParam("VALUE");
		}
		line.setValue(formatList(times, "UTC"));
	}
}
