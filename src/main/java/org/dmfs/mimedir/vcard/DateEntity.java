package org.dmfs.mimedir.vcard;

import java.text.ParseException;
import java.util.Date;

import types.DateCodec;
import app.contact.types.TypeCodec;

import core.ContentLine;

/**
 * A <code>DATE</code> based {@link VCardEntity} that handles the conversion between a vCard date value and a {@link Date}.
 * 
 */
public class DateEntity extends VCardEntity
{
	/**
	 * Create a new Date based {@link VCardEntity} by element name.
	 * 
	 * @param group
	 * @param name
	 * @param date
	 */
	public DateEntity(String group, String name, TypeCodec typeCodec, Date date)
	{
		super(new ContentLine(group, name), typeCodec);
		// The value is stored already formatted by DateCodec, so getDate has to parse it back. A
		// stored value that DateCodec.parse can't read fails there, not here.
		line.setValue(DateCodec.format(date));
	}


	/**
	 * Create a new Date based {@link VCardEntity} from a {@link ContentLine}.
	 * 
	 * @param propertyLine
	 */
	public DateEntity(ContentLine propertyLine, TypeCodec typeCodec)
	{
		super(propertyLine, typeCodec);
	}


	/**
	 * Returns the {@link Date} instance represented by this {@link DateEntity}.
	 * 
	 * @throws java.text.ParseException
	 */
	public Date getDate() throws ParseException
	{
		// The line is parsed on every call and nothing is cached, so a later setDate or an edited
		// line is seen at once.
		return DateCodec.parse(line.getValue());
	}


	/**
	 * Sets the {@link DateEntity}'s {@link Date}.
	 * 
	 * @param date
	 */
	public void setDate(Date date)
	{
		line.setValue(DateCodec.format(date));
	}

}
