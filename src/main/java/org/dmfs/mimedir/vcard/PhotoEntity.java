package org.dmfs.mimedir.vcard;

import android.text.TextUtils;

import app.contact.types.TypeCodec;

import core.ContentLine;

import exceptions.InvalidPropertyException;
import exceptions.PropertyNotFoundException;

import util.EncodingException;

/**
 * A Photo {@link VCardEntity}.
 * 
 */
public class PhotoEntity extends VCardEntity
{

	/**
	 * Creates a new {@link VCardEntity} of class {@link PhotoEntity}.
	 * 
	 * @param group
	 * @param name
	 * @param typeCodec
	 * @param uri
	 */
	public PhotoEntity(String group, String name, TypeCodec typeCodec, String uri)
	{
		super(new ContentLine(group, name), typeCodec);
		setUri(uri);
	}


	/**
	 * Creates a new {@link VCardEntity} of class {@link PhotoEntity}.
	 * 
	 * @param group
	 * @param name
	 * @param typeCodec
	 * @param photo
	 */
	public PhotoEntity(String group, String name, TypeCodec typeCodec, byte[] photo)
	{
		super(new ContentLine(group, name), typeCodec);
		setBytes(photo);
	}


	/**
	 * Creates a {@link PhotoEntity} based on a {@link ContentLine}
	 * 
	 * @param propertyLine
	 * @param typeCodec
	 */
	public PhotoEntity(ContentLine propertyLine, TypeCodec typeCodec)
	{
		super(propertyLine, typeCodec);

		try
		{
			// Decoding runs before the TYPE check so that getType can inspect the decoded bytes
			// when TYPE is missing. Failures are only printed, and the entity is still built from
			// the line as given.
			line.decode();
			if (!line.hasParam("TYPE"))
			{
				line.addParam("TYPE", getType());
			}
		}
		catch (InvalidPropertyException e)
		{
			e.printStackTrace();
		}
		catch (EncodingException e)
		{
			e.printStackTrace();
		}
		catch (PropertyNotFoundException e)
		{
			e.printStackTrace();
		}
		// This is registered even without a handler, because the super constructor registers only
		// when a TypeCodec is given. Bare JPEG, PNG, BINARY or URI parameter values still need a
		// name.
		line.setParamResolver(this);
	}


	/**
	 * Try to detect the image format for a given byte array.
	 * 
	 * @param photo
	 */
	private static String detectFormat(byte[] photo)
	{
		if (photo == null)
		{
			return "";
		}
		else if (photo.length >= 2 && (photo[0] & 0xff) == 0xff && (photo[1] & 0xff) == 0xd8)
		{
			return "JPEG";
		}
		else if (photo.length >= 8 && (photo[0] & 0xff) == 0x89 && photo[1] == 'P' && photo[2] == 'N' && photo[3] == 'G' && photo[4] == 0x0d && photo[5] == 0x0a
				&& photo[6] == 0x1a && photo[7] == 0x0a)
		{
			return "PNG";
		}
		else
		{
			return "";
		}
	}


	/**
	 * Returns "TYPE" if the parameter value represents an image format, "VALUE" if it represents a value type and null otherwise.
	 */
	@Override
	public String resolveParamName(String value)
	{
		if ("JPEG".equalsIgnoreCase(value) || "PNG".equalsIgnoreCase(value))
		{
			return "TYPE";
		}
		else if ("BINARY".equalsIgnoreCase(value) || "URI".equalsIgnoreCase(value))
		{
			return "VALUE";
		}
		return null;
	}


	/**
	 * Returns the image data as {@link byte} array, or null if the image is referenced by URI instead.
	 */
	public byte[] getBytes()
	{
		if (isEmbedded())
		{
			return line.getBinaryValue();
		}
		else
		{
			return null;
		}
	}


	/**
	 * Returns the image format type.
	 */
	public String getType()
	{
		String type = line.getParam("TYPE");
		if (!TextUtils.isEmpty(type))
		{
			return type;
		}

		// Falls back to inspecting the bytes. This yields "" for a URI photo, since getBytes
		// returns null and detectFormat(null) returns "".
		return detectFormat(getBytes());
	}


	/**
	 * Returns the Photo URI, or null if the photo is embedded. Use {@link #getBytes} instead to retrieve embedded data.
	 */
	public String getUri()
	{
		if (!isEmbedded())
		{
			return line.getValue();
		}
		else
		{
			return null;
		}
	}


	/**
	 * Returns {@code true} if this {@link PhotoEntity}'s photo data is embedded in the VCard.
	 */
	public boolean isEmbedded()
	{
		String value = line.getParam("VALUE");
		String content = line.getRawValue();
		if (!TextUtils.isEmpty(value))
		{
			return !("URI".equalsIgnoreCase(value) || content == null || content.startsWith("http://") || content.startsWith("https://"));
		}
		return content == null || !(content.startsWith("http://") || content.startsWith("https://"));
	}


	/**
	 * Sets the photo as URI.
	 * 
	 * @param uri
	 */
	public void setUri(String uri)
	{
		line.setValue(uri);
		try
		{
			// TYPE is dropped because VALUE=URI makes getBytes return null. getType then reports
			// "" rather than a stale image format.
			line.removeParam("TYPE");
			line.setParam("VALUE", "URI");
		}
		catch (PropertyNotFoundException e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Sets the photo as {@link byte} array.
	 * 
	 * @param photo
	 */
	public void setBytes(byte[] photo)
	{
		line.setBinaryValue(photo);
		try
		{
			// Unrecognised data gets an empty TYPE value rather than no TYPE parameter.
			line.setParam("TYPE", detectFormat(photo));
			line.setParam("VALUE", "BINARY");
		}
		catch (PropertyNotFoundException e)
		{
			e.printStackTrace();
		}
	}

}
