package org.dmfs.mimedir.vcard;

import app.contact.types.TypeCodec;

import core.ContentLine;

import exceptions.InvalidPropertyException;

import util.CertificateUtils;
import util.EncodingException;

/**
 * A Text based {@link VCardEntity} that handles all text values (incl. multi-line texts) in vcards.
 * 
 */
public class TextEntity extends VCardEntity
{
	/**
	 * Create a new Text based {@link VCardEntity} by element name.
	 * 
	 * @param group
	 * @param name
	 * @param s
	 */
	public TextEntity(String group, String name, TypeCodec handler, String s)
	{
		super(new ContentLine(group, name), handler);
		// Backslash, semicolon and comma are escaped first, then line breaks become the two
		// characters "\n". CRLF goes first so it becomes one "\n", not "\r" plus "\n".
		line.setValue(CertificateUtils.escape(s, '\\', '\\', ';', ',').replace("\r\n", "\\n").replace("\n", "\\n"));
	}


	/**
	 * Create a new Text based {@link VCardEntity} from a {@link ContentLine}.
	 * 
	 * @param propertyLine
	 * @param handler
	 */
	public TextEntity(ContentLine propertyLine, TypeCodec handler)
	{
		super(propertyLine, handler);
		try
		{
			line.decode();
		}
		catch (InvalidPropertyException e)
		{
			e.printStackTrace();
		}
		catch (EncodingException e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Returns the text value, unescaping all encoded line breaks.
	 */
	public String getText()
	{
		// Both "\n" and "\N" are read as a line break. "\r\n" is matched first so it doesn't leave
		// a lone "\r" before the break.
		return CertificateUtils.unescape(CertificateUtils.replaceLineBreaks(line.getValue()), "\\");
	}


	/**
	 * Sets the text value, escaping all line breaks.
	 * 
	 * @param text
	 */
	public void setText(String text)
	{
		line.setValue(CertificateUtils.escape(text, '\\', '\\', ';', ',').replace("\r\n", "\\n").replace("\n", "\\n"));
	}

}
