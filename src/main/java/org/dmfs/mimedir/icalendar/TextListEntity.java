/*
 * Stores a property whose value is a list of text items; each item is escaped, and the items are
 * joined into one line value.
 */
package org.dmfs.mimedir.icalendar;

import android.text.TextUtils;

import core.ContentLine;

import exceptions.InvalidValueException;

import util.CertificateUtils;
import util.ValueFormatException;

public class TextListEntity extends VCalendarEntity
{
	public TextListEntity(String property, String group, String[] value)
	{
		super(new ContentLine(property, group));
		setValues(value, ",");
	}


	public TextListEntity(ContentLine line)
	{
		super(line);
		try
		{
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


	/**
	 * Each item goes through CertificateUtils.escape with backslash, semicolon and comma, and then
	 * through line-break encoding. CRLF is replaced before LF, so a CRLF becomes a single \n. A
	 * null array fails on its length.
	 */
	public void setValues(String[] values, String seperator)
	{
		int size = values.length;
		String[] escaped = new String[size];
		for (int i = 0; i < size; i++)
		{
			escaped[i] = CertificateUtils.escape(values[i], '\\', '\\', ';', ',');
			escaped[i] = escaped[i].replace("\r\n", "\\n");
			escaped[i] = escaped[i].replace("\n", "\\n");
		}
		line.setValue(TextUtils.join(seperator, escaped));
	}

}
