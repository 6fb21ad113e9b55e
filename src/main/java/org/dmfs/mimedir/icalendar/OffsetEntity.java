/*
 * Stores a UTC offset property such as TZOFFSETTO as text made of a sign, two-digit hours and
 * two-digit minutes. The Long constructor formats milliseconds into that text, and getOffset
 * parses it back into milliseconds.
 */
package org.dmfs.mimedir.icalendar;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import core.ContentLine;

import exceptions.InvalidValueException;

import util.ValueFormatException;

public class OffsetEntity extends VCalendarEntity
{

	/**
	 * find matches the first sign and four digits anywhere in the value, so any trailing seconds
	 * field is ignored.
	 */
	final private Pattern offsetPattern = Pattern.compile("([+-])(\\d{2})(\\d{2})");


	public OffsetEntity(String property, String group, Long offset)
	{
		super(new ContentLine(property, group));
		// The sign is written first, hours and minutes are made absolute: 19800000 ms gives "+0530".
		line.setValue(String.format("%s%02d%02d", offset < 0 ? "-" : "+", Math.abs(offset / 3600000), Math.abs(offset / 60000 % 60)));
	}


	public OffsetEntity(ContentLine line)
	{
		super(line);
		try
		{
			// Validation problems are only printed; the entity is still created.
			line.validate();
		}
		catch(InvalidValueException e)
		{
			e.printStackTrace();
		}
		catch(ValueFormatException e)
		{
			e.printStackTrace();
		}
	}


	public Long getOffset()
	{
		Matcher matcher = offsetPattern.matcher(line.getValue());
		if (matcher.find())
		{
			long factor = "-".equals(matcher.group(1)) ? -1 : 1;
			// "-0130" gives (1*60+30)*60000*-1 = -5400000 ms.
			return (Long.parseLong(matcher.group(2)) * 60 + Long.parseLong(matcher.group(3))) * 60000L * factor;
		}
		// An unparsable value is logged and yields null rather than an exception.
		Log.e("org.dmfs.mimedir.icalendar.OffsetEntity", "can not parse offset value \"" + line.getValue() + "\"");
		return null;
	}

}
