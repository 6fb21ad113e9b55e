package org.dmfs.mimedir.vcard;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.contact.types.TypeCodec;

import core.ContentLine;

import exceptions.InvalidPropertyException;

import util.CertificateUtils;
import util.EncodingException;

/**
 * A {@link TextListEntity} handles list values in vcards.
 * 
 */
public class TextListEntity extends VCardEntity
{
	/**
	 * Create a new Text based {@link VCardEntity} by element name.
	 * 
	 * @param group
	 * @param name
	 * @param s
	 */
	public TextListEntity(String group, String name, TypeCodec handler, String s)
	{
		super(new ContentLine(group, name), handler);
		setValue(s);
	}


	/**
	 * Create a new Text based {@link VCardEntity} from a set of {@link TextListEntity}s.
	 * 
	 * @param group
	 * @param name
	 * @param entities
	 */
	public TextListEntity(String group, String name, TypeCodec handler, ArrayList<TextListEntity> entities)
	{
		super(new ContentLine(group, name), handler);
		// Member values are taken as stored, already escaped. Their own commas therefore stay
		// escaped, and only the joining commas act as separators.
		joinEntities(entities, ",");
	}


	/**
	 * Create a new Text based {@link VCardEntity} from an array of values.
	 * 
	 * @param group
	 * @param name
	 * @param handler
	 * @param parts
	 */
	public TextListEntity(String group, String name, TypeCodec handler, String[] parts)
	{
		super(new ContentLine(group, name), handler);
		// Each value is escaped separately, so a comma inside a value can't be taken for a
		// separator. Example: {"a,b","c"} is stored as "a\,b,c".
		setValues(parts, ",");
	}


	/**
	 * Create a new Text based {@link VCardEntity} from a {@link ContentLine}.
	 * 
	 * @param propertyLine
	 * @param handler
	 */
	public TextListEntity(ContentLine propertyLine, TypeCodec handler)
	{
		super(propertyLine, handler);
		try
		{
			line.decode();
		}
		catch (InvalidPropertyException ex)
		{
			ex.printStackTrace();
		}
		catch (EncodingException ex)
		{
			ex.printStackTrace();
		}
	}


	/**
	 * Joins a collection of {@link TextListEntity}s, separating their values by the given separator.
	 * 
	 * @param entities
	 *            A collection of {@link TextListEntity}s.
	 * @param separator
	 *            A separator string.
	 */
	private void joinEntities(Collection<TextListEntity> entities, String separator)
	{
		List<String> parts = new ArrayList<String>();
		for (TextListEntity entity : entities)
		{
			parts.add(entity.line.getValue());
		}

		line.setValue(TextUtils.join(separator, parts));
	}


	/**
	 * Returns all parts as text array.
	 * 
	 * @param separator
	 *            The separator used to split the list.
	 * @return A text array.
	 */
	public String[] getValues(String separator)
	{
		// The value is split before unescaping, so escaped separators are still escaped when split
		// runs.
		ArrayList<String> parts = CertificateUtils.split(line.getValue(), separator);

		int length = parts.size();
		for (int i = 0; i < length; i++)
		{
			String s = parts.get(i);
			parts.set(i, CertificateUtils.unescape(CertificateUtils.replaceLineBreaks(s), "\\"));
		}

		return parts.toArray(new String[length]);
	}


	/**
	 * Returns the separate entities as new array of entities.
	 * 
	 * @param separator
	 *            The separator used to split the list.
	 * @return An array of Entities.
	 */
	public TextListEntity[] getEntities(String separator)
	{
		String[] strings = getValues(separator);
		int count = strings.length;
		// An empty list gives an empty array, not null.
		if (count == 0)
		{
			return new TextListEntity[0];
		}
		TextListEntity[] entities = new TextListEntity[strings.length];
		String group = line.getGroup();
		String name = line.getName();
		TypeCodec handler = getHandler();
		for (int i = 0; i < count; ++i)
		{
			// Every member gets this entity's group, name and handler. The String constructor
			// escapes the unescaped value again, so the member stores the same escaped text.
			entities[i] = new TextListEntity(group, name, handler, strings[i]);
		}

		return entities;
	}


	/**
	 * Sets the value, escaping all line breaks.
	 * 
	 * @param value
	 *            The new value.
	 */
	public void setValue(String value)
	{
		// Backslash, ';' and ',' are escaped before line breaks are encoded. CRLF goes first so it
		// ends up as a single "\n".
		line.setValue(CertificateUtils.escape(value, '\\', '\\', ';', ',').replace("\r\n", "\\n").replace("\n", "\\n"));
	}


	/**
	 * Sets values, escaping all line breaks.
	 * 
	 * @param values
	 *            The new value array.
	 * @param separator
	 *            The separator used to join the array.
	 */
	public void setValues(String[] values, String separator)
	{
		int length = values.length;
		String[] escapedValues = new String[length];
		for (int i = 0; i < length; i++)
		{
			String s = values[i];
			escapedValues[i] = CertificateUtils.escape(s, '\\', '\\', ';', ',').replace("\r\n", "\\n").replace("\n", "\\n");
		}
		// The constructors pass "," here, and getValues must be given the same separator to split
		// the result back.
		line.setValue(TextUtils.join(separator, escapedValues));
	}
}
