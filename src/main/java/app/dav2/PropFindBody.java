/*
 * Builds the XML body of a PROPFIND request: a DAV:propfind whose DAV:prop holds one empty element
 * per property the settings yield, each in that property's own namespace. The serializing lambda
 * is handed to StringBody with a UTF-8 XML content type.
 */
package app.dav2;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import android.util.Xml;

import body.DelegatingBody;
import body.StringBody;
import c9.DavSettings;
import c9.d_2;

/**
 * The body of a PROPFIND request (RFC 4918): a DAV:propfind that asks for the properties of the given settings.
 */
public final class PropFindBody extends DelegatingBody
{
	public PropFindBody(final DavSettings settings)
	{
		super(new StringBody(new nb.s_2("application/xml; charset=utf-8"), () -> xml(settings)));
	}


	private static CharSequence xml(DavSettings settings)
	{
		try
		{
			StringWriter out = new StringWriter();
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(out);
			serializer.startDocument("utf-8", null);
			// Binds prefix D to DAV: before the first tag, so the DAV elements come out as
			// D:propfind and D:prop.
			serializer.setPrefix("D", "DAV:");
			serializer.startTag("DAV:", "propfind");
			serializer.startTag("DAV:", "prop");
			// Writes the properties in the settings' iteration order; with no properties the
			// result is an empty DAV:prop.
			for (d_2 property : settings)
			{
				serializer.startTag(property.namespace(), property.name());
				serializer.endTag(property.namespace(), property.name());
			}
			serializer.endTag("DAV:", "prop");
			serializer.endTag("DAV:", "propfind");
			serializer.endDocument();
			return out.toString();
		}
		catch (IOException e)
		{
			// a StringWriter doesn't throw
			throw new RuntimeException("can't write PROPFIND body", e);
		}
	}
}
