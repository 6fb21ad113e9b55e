/*
 * Stores a text property whose value is written without escaping backslash, semicolon or comma.
 * Only line breaks are encoded on write, while getText decodes line breaks and then unescapes.
 */
package org.dmfs.mimedir.icalendar;

import core.ContentLine;

import exceptions.InvalidValueException;

import util.CertificateUtils;
import util.ValueFormatException;

public class UnescapedTextEntity extends VCalendarEntity
{

	public UnescapedTextEntity(String property, String group, String value)
	{
		super(new ContentLine(property, group));
		// CRLF is replaced before LF so each Windows line break becomes one \n rather than a CR
		// followed by \n.
		value = value.replace("\r\n", "\\n");
		value = value.replace("\n", "\\n");
		line.setValue(value);
	}


	public UnescapedTextEntity(ContentLine line)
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


	public String getText()
	{
		String prop = line.getValue();
		// "\r\n" must be replaced before "\n"; in the other order it would leave a literal "\r" in
		// front of the newline.
		prop = prop.replace("\\r\\n", "\n"); // not a valid escape sequence, but treated as a newline as well
		prop = prop.replace("\\n", "\n");
		prop = prop.replace("\\N", "\n"); // invalid escaped newline, just in case...
		prop = CertificateUtils.unescape(prop, "\\");
		return prop;
	}

}
