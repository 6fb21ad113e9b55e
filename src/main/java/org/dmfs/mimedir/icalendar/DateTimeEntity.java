package org.dmfs.mimedir.icalendar;

import android.text.format.Time;

import java.util.TimeZone;

import core.ContentLine;

import exceptions.PropertyNotFoundException;

import time.compat.LongRangeTime;
import time.compat.TimeZoneRegistry;

/**
 * Date/time property whose value is parsed into a Time on first access and cached; setTime writes
 * the value back to the line.
 */
public class DateTimeEntity extends VCalendarEntity
{
	private Time time;
	/**
	 * Becomes true only in getTime when the line has no TZID or is VALUE=DATE; after that, setTime
	 * never writes a TZID.
	 */
	private boolean floating = false;

	public DateTimeEntity(String property, String group, Time time)
	{
		super(new ContentLine(property, group));
		this.time = time;
		try
		{
			// A failure here is only printed; the entity keeps the given time even if the line was
			// not fully updated.
			setTime(time);
		}
		catch(PropertyNotFoundException e)
		{
			e.printStackTrace();
		}
	}


	public DateTimeEntity(String property, String group, LongRangeTime time)
	{
		super(new ContentLine(property, group));
		this.time = time;
		try
		{
			setTime(time);
		}
		catch(PropertyNotFoundException e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * The time stays null here and is parsed from the line on the first getTime call.
	 */
	public DateTimeEntity(ContentLine line)
	{
		super(line);
	}


	public Time getTime()
	{
		if (time == null)
		{
			String tz = TimeZone.getDefault().getID(); // assume local timezone by default
			String val = line.getValue();

			// A TZID on a VALUE=DATE line is ignored, so date values are always treated as
			// floating.
			if (line.hasParam("TZID") && !line.hasParameterValue("VALUE", "DATE"))
			{
				// take timezone from parameters
				tz = line.getParam("TZID");
				tz = TimeZoneRegistry.toOlsonId(tz);
			}
			else
			{
				// no explicit timezone found. The event is to be treated as a floating time
				floating = true;
			}

			time = new LongRangeTime(tz);
			// Dashes are dropped so "2012-03-04" becomes "20120304" before parsing.
			if (val.contains("-"))
			{
				val = val.replace("-", "");
			}
			if (val.startsWith("00:") || val.startsWith("30:"))
			{
				/*
				 * Remove a leading "00:" or "30:" prefix. Other prefixes (like timezones starting with + or -) are kept.
				 */
				val = val.substring(3);
			}
			time.parse(val); // parse the value
			if (time.allDay)
			{
				// all-day values always use UTC, any time part is ignored
				if (!time.timezone.equals(Time.TIMEZONE_UTC))
				{
					time.timezone = Time.TIMEZONE_UTC;
				}
			}
		}
		return time;
	}


	public void setTime(Time time) throws PropertyNotFoundException
	{
		this.time = time;
		line.setValue(time.format2445());
		if (time.allDay)
		{
			try
			{
				line.setParam("VALUE", "DATE");
			}
			catch(PropertyNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		else if (line.hasParameterValue("VALUE", "DATE"))
		{
			line.removeParam("VALUE");
		}

		// Floating and all-day values never carry a TZID. UTC gets no TZID set here.
		if (time.timezone == null || time.allDay || floating)
		{
			line.removeParam("TZID");
		}
		else if (!Time.TIMEZONE_UTC.equals(time.timezone))
		{
			line.setParam("TZID", time.timezone);
		}
	}
}
