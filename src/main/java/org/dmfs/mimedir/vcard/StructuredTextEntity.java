package org.dmfs.mimedir.vcard;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import core.ContentWriter;

import app.contact.types.TypeCodec;

import core.ContentLine;

import exceptions.InvalidPropertyException;

import util.CertificateUtils;
import util.EncodingException;

/**
 * A {@link StructuredTextEntity} handles all structured values in vcards.
 * 
 */
public class StructuredTextEntity extends VCardEntity
{

	/**
	 * Parts of this {@link StructuredTextEntity}.
	 */
	private ArrayList<String> parts = null;

	/**
	 * Whether the underlying property value is dirty and must be rebuilt before writing.
	 */
	private boolean dirty = false;


	/**
	 * Create a new Text based {@link VCardEntity} by element name.
	 * 
	 * @param group
	 * @param name
	 * @param s
	 */
	public StructuredTextEntity(String group, String name, TypeCodec handler, String[] s)
	{
		super(new ContentLine(group, name), handler);

		parts = new ArrayList<String>();
		for (String part : s)
		{
			// Each part is escaped on its own, so the ';' inserted by write stays a separator.
			// CRLF is replaced before a lone LF; otherwise "\r\n" would become "\r" followed by an
			// escaped LF.
			parts.add(CertificateUtils.escape(part, '\\', '\\', ';', ',').replace("\r\n", "\\n").replace("\n", "\\n"));
		}
		// parts now holds escaped text that the line does not have yet. write and toString copy it
		// into the line before use.
		dirty = true;
	}


	/**
	 * Create a new Text based {@link VCardEntity} from a {@link ContentLine}.
	 * 
	 * @param propertyLine
	 * @param handler
	 */
	public StructuredTextEntity(ContentLine propertyLine, TypeCodec handler)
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


	@Override
	public void write(ContentWriter contentWriter) throws IOException
	{
		if (dirty)
		{
			// Only the array constructor sets dirty, so parts is never null here. Example: parts a
			// and b;c (escaped as b\;c) are joined to "a;b\;c".
			line.setValue(TextUtils.join(";", parts));
			dirty = false;
		}

		super.write(contentWriter);
	}


	/**
	 * Returns the part with the given position.
	 * 
	 * @param i
	 */
	public String getPart(int i)
	{
		if (parts == null)
		{
			// The value is split lazily on first access. From then on parts is used, and later
			// changes to the line value are not seen.
			parts = CertificateUtils.split(line.getValue(), ";");
		}

		if (parts.size() > i)
		{
			// The "\r\n" sequence is replaced first; otherwise "\n" matching would leave a stray
			// "\r" before the break. An index past the end yields "" instead of throwing.
			return CertificateUtils.unescape(CertificateUtils.replaceLineBreaks(parts.get(i)), "\\");
		}
		else
		{
			return "";
		}
	}


	/**
	 * Returns all parts as text array.
	 */
	public String[] getParts()
	{
		if (parts == null)
		{
			parts = CertificateUtils.split(line.getValue(), ";");
		}

		// Unlike getPart, these parts are returned still escaped.
		return parts.toArray(new String[parts.size()]);
	}


	/**
	 * Local value check. Returns {@code true} if {@link TextUtils#isEmpty} returns {@code true} for all parts of this entity.
	 */
	public boolean isEmpty()
	{
		if (parts == null)
		{
			parts = CertificateUtils.split(line.getValue(), ";");
		}

		for (String part : parts)
		{
			if (!TextUtils.isEmpty(part))
			{
				return false;
			}
		}

		return true;
	}


	@Override
	public String toString()
	{
		if (dirty)
		{
			line.setValue(TextUtils.join(";", parts));
			dirty = false;
		}

		return super.toString();
	}
}
