package org.dmfs.mimedir.icalendar;

import core.ContentLine;

import exceptions.InvalidValueException;

import util.CertificateUtils;
import util.ValueFormatException;

public class TextEntity extends VCalendarEntity
{
	public TextEntity(String property, String group, String value)
	{
		super(new ContentLine(property, group));
		setText(value);
	}


	public TextEntity(ContentLine line)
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
	 * Return the text property's value and unescape it.
	 * 
	 * @return The value of this property.
	 */
	public String getText()
	{
		String prop = line.getValue();
		// "\\n", the invalid "\\N" and "\\r\\n" become one newline each; an escaped backslash before n stays.
		prop = CertificateUtils.replaceLineBreaks(prop);
		// Unescaping runs last, so the newline sequences are already gone and are not turned into
		// plain letters.
		prop = CertificateUtils.unescape(prop, "\\");
		return prop;
	}


	/**
	 * Escape special chars in the text and set this property's value.
	 * 
	 * @param text
	 *            The value of this property.
	 */
	public void setText(String text)
	{
		// Escaping runs before the newline conversion so the backslashes added for line breaks are
		// not passed through escape.
		text = CertificateUtils.escape(text, '\\', '\\', ';', ',');
		text = text.replace("\r\n", "\\n");
		text = text.replace("\n", "\\n");
		text = text.replace("\r", ""); // bare carriage returns are dropped
		
		line.setValue(text);
	}

}
