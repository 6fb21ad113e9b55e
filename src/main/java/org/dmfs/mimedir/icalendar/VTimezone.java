/*
 * Describes the VTIMEZONE component and, when built from a reader, registers the zone with
 * TimeZoneRegistry. Registration reads the TZID text, the offset of the first STANDARD
 * sub-component, the offset of the first DAYLIGHT one if there is one, and a month taken from the
 * STANDARD rule. The static block calls Daylight.register() and Standard.register() before adding
 * TZID, the only property in the table.
 */
package org.dmfs.mimedir.icalendar;

import android.text.format.Time;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import core.CalendarComponent;
import core.CalendarFactory;
import property.CalendarProperty;
import core.ContentReader;
import core.ContentWriter;

import errors.VCardException;

import time.compat.TimeZoneRegistry;

/**
 * Calendar component "VTIMEZONE".
 * 
 */
public class VTimezone extends CalendarComponent
{
	private final static Map<String, PropertyDefinition> definitions;

	/**
	 * Compiled once; find() takes the first BYMONTH value in a rule, so for BYMONTH=3,11 only 3 is
	 * read.
	 */
	private final static Pattern bymonthPattern;


	static
	{
		definitions = new HashMap<String, PropertyDefinition>();
		bymonthPattern = Pattern.compile("BYMONTH=(\\d+)");
		Daylight.register();
		Standard.register();
		addDefinition(new PropertyDefinition(TextEntity.class, "TZID", 1, 1));
	}


	public VTimezone(Integer cardinalities)
	{
		super(cardinalities);

	}


	public VTimezone(ContentReader reader, Integer cardinalities) throws IOException
	{
		super(reader, cardinalities);
		// Runs only after super has read the content, because it queries properties and
		// sub-components; the constructor taking only cardinalities never registers a zone.
		registerTimeZone();
	}


	private static PropertyDefinition getDefinition(String childName) throws VCardException
	{
		PropertyDefinition def = definitions.get(childName);
		if (def == null)
		{
			throw new VCardException("\"" + childName + "\" not applicable for current profile");
		}
		return def;
	}


	public static void register()
	{
		CalendarFactory.registerComponent("VTIMEZONE", VTimezone.class);
	}


	public static void addDefinition(PropertyDefinition definition)
	{
		definitions.put(definition.name, definition);
	}


	/**
	 * @return Always an empty string.
	 */
	@Override
	public String getComponentName()
	{
		return "";
	}


	@Override
	protected Class<? extends VCalendarEntity> getEntityClass(String name) throws VCardException
	{
		return getDefinition(name).entityClass;
	}


	@Override
	public ArrayList<String> appendLines(ArrayList<String> out)
	{
		out.add("BEGIN:VTIMEZONE");
		super.appendLines(out);
		out.add("END:VTIMEZONE");
		return out;
	}


	private void registerTimeZone()
	{
		try
		{
			// Stays empty when no TZID property is present, and the zone is then registered under
			// the empty id.
			String tzidStr = "";
			Iterator<CalendarProperty> it = getProperties("TZID").iterator();
			if (it.hasNext())
			{
				tzidStr = ((TextEntity) it.next()).getText();
			}

			Set<CalendarComponent> std = getComponents(Standard.class);
			Set<CalendarComponent> dst = getComponents(Daylight.class);

			long stdOffset = 0l;
			long dstOffset = 0l;
			boolean useDaylight = false;
			// With no STANDARD sub-component this next() throws, the outer catch logs it and
			// nothing is registered.
			Standard sc = (Standard) std.iterator().next();
			stdOffset = sc.getOffset();
			Time stdStart = sc.getStart();
			String dtstart = sc.getRrule();

			if (dst != null && dst.size() > 0)
			{
				Daylight dc = (Daylight) dst.iterator().next();
				dstOffset = dc.getOffset();
				// Daylight saving is flagged only when a DAYLIGHT part exists and its offset
				// differs from the standard one.
				useDaylight = stdOffset != dstOffset;
			}

			// Starts from the zero-based month of the STANDARD start and is replaced by the
			// BYMONTH value in its rule. For FREQ=YEARLY;BYMONTH=10;BYDAY=-1SU it becomes 9, so
			// shortestMonth < 6 passes false; BYMONTH=3 gives 2 and true.
			int shortestMonth = stdStart.month;
			if (dtstart != null)
			{
				try
				{
					Matcher m = bymonthPattern.matcher(dtstart);
					if (m.find())
					{
						// BYMONTH is one-based; convert it to the zero-based month used by Time.
						shortestMonth = Integer.parseInt(m.group(1)) - 1;
					}
				}
				catch (Exception e)
				{
					Log.e("org.dmfs.mimedir.icalendar.VTimezone", "exception during parsing of '" + dtstart + "'", e);
				}
			}

			TimeZoneRegistry.addTimeZone(tzidStr, stdOffset, dstOffset, useDaylight, shortestMonth < 6);

			/*
			 * also register the time zone under its truncated id ("GMT+hh" of "GMT+hh:mm")
			 */
			if (tzidStr.length() == 9 && tzidStr.charAt(6) == ':'
					&& (tzidStr.startsWith("GMT+") || tzidStr.startsWith("GMT-")))
			{
				String truncatedID = tzidStr.substring(0, 6);
				TimeZoneRegistry.addTimeZone(truncatedID, stdOffset, dstOffset, useDaylight, shortestMonth < 6);
			}
		}
		catch (Exception e)
		{
			// Any failure is logged and swallowed, so reading the component never fails because of
			// registration.
			Log.e("org.dmfs.mimedir.icalendar.VTimezone", "error during Timezone evaluation ", e);
			e.printStackTrace();
		}
	}


	@Override
	public void writeTo(ContentWriter writer) throws IOException
	{
		writer.writeLine("BEGIN:VTIMEZONE");
		super.writeTo(writer);
		writer.writeLine("END:VTIMEZONE");
	}

}
