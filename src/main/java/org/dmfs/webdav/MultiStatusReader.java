package org.dmfs.webdav;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import builder.ObjectBuilder;
import davclient.MultiStatusResponse;
import pull.ObjectPullParser;
import pull.ParserException;
import xml.CodecRegistry;
import xml.ElementContext;
import xml.QName;


/**
 * Reads a multistatus response (RFC 4918) response by response. The values of the properties are built by the builders of their element
 * descriptors: those of the request, else those of the element context.
 */
public class MultiStatusReader
{
	private static final String DAV = "DAV:";

	private final InputStream in;
	private final URI base;
	private final XmlPullParser parser;
	private final ObjectPullParser objects;
	private final ElementContext context;
	private final Map<QName, CodecRegistry<?>> requested;
	private String syncToken;


	/**
	 * @param in
	 *         The response body.
	 * @param base
	 *         The request URI, the hrefs are resolved against.
	 * @param requested
	 *         The descriptors of the requested properties by name.
	 * @param context
	 *         The element context to find other descriptors in.
	 */
	public MultiStatusReader(InputStream in, URI base, Map<QName, CodecRegistry<?>> requested, ElementContext context) throws IOException
	{
		this.in = in;
		this.base = base;
		this.requested = requested;
		this.context = context;
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();
			parser.setInput(in, null);
			objects = new ObjectPullParser(parser);
			objects.setContext(context);
			// move to the multistatus element
			if (parser.nextTag() != XmlPullParser.START_TAG || !DAV.equals(parser.getNamespace()) || !"multistatus".equals(parser.getName()))
			{
				throw new IOException("not a multistatus response");
			}
		}
		catch (XmlPullParserException e)
		{
			throw new IOException("can't parse multistatus", e);
		}
	}


	/**
	 * @return <code>true</code> if there is another response to read.
	 */
	public boolean hasMoreResponses() throws IOException
	{
		try
		{
			while (true)
			{
				int event = parser.getEventType();
				if (event == XmlPullParser.START_TAG && parser.getDepth() == 2)
				{
					if (DAV.equals(parser.getNamespace()) && "response".equals(parser.getName()))
					{
						return true;
					}
					if (DAV.equals(parser.getNamespace()) && "sync-token".equals(parser.getName()))
					{
						syncToken = parser.nextText().trim();
						continue;
					}
					skip();
					continue;
				}
				if (event == XmlPullParser.END_DOCUMENT || (event == XmlPullParser.END_TAG && parser.getDepth() == 1))
				{
					return false;
				}
				parser.next();
			}
		}
		catch (XmlPullParserException e)
		{
			throw new IOException("can't parse multistatus", e);
		}
	}


	/**
	 * Read the next response.
	 *
	 * @param recycle
	 *         Not used.
	 * @return The response or <code>null</code> if there is none.
	 */
	public MultiStatusResponse readResponse(Object recycle) throws IOException
	{
		if (!hasMoreResponses())
		{
			return null;
		}
		try
		{
			URI href = base;
			int status = -1;
			Map<QName, Object> properties = new HashMap<QName, Object>(16);
			int depth = parser.getDepth();
			while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth)
			{
				if (parser.getEventType() != XmlPullParser.START_TAG)
				{
					continue;
				}
				String name = parser.getName();
				if (!DAV.equals(parser.getNamespace()))
				{
					skip();
				}
				else if ("href".equals(name))
				{
					href = base.resolve(parser.nextText().trim());
				}
				else if ("status".equals(name))
				{
					status = statusCode(parser.nextText());
				}
				else if ("propstat".equals(name))
				{
					readPropstat(properties);
				}
				else
				{
					skip();
				}
			}
			// move past the end of the response
			parser.next();
			return new MultiStatusResponse(href, status, properties);
		}
		catch (XmlPullParserException e)
		{
			throw new IOException("can't parse multistatus", e);
		}
		catch (ParserException e)
		{
			throw new IOException("can't parse property", e);
		}
	}


	private void readPropstat(Map<QName, Object> properties) throws XmlPullParserException, IOException, ParserException
	{
		Map<QName, Object> values = new HashMap<QName, Object>(16);
		int status = 200;
		int depth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}
			if (DAV.equals(parser.getNamespace()) && "prop".equals(parser.getName()))
			{
				int propDepth = parser.getDepth();
				while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > propDepth)
				{
					if (parser.getEventType() != XmlPullParser.START_TAG)
					{
						continue;
					}
					QName name = QName.get(parser.getNamespace(), parser.getName());
					CodecRegistry<Object> descriptor = descriptor(name);
					if (descriptor != null && descriptor.builder instanceof ObjectBuilder)
					{
						Object value = objects.pull(descriptor, null, null);
						if (value != null)
						{
							values.put(name, value);
						}
					}
					else
					{
						skip();
					}
				}
			}
			else if (DAV.equals(parser.getNamespace()) && "status".equals(parser.getName()))
			{
				status = statusCode(parser.nextText());
			}
			else
			{
				skip();
			}
		}
		if (status >= 200 && status < 300)
		{
			properties.putAll(values);
		}
	}


	@SuppressWarnings("unchecked")
	private CodecRegistry<Object> descriptor(QName name)
	{
		CodecRegistry<?> descriptor = requested.get(name);
		if (descriptor == null && context != null)
		{
			descriptor = context.get(name);
		}
		return (CodecRegistry<Object>) descriptor;
	}


	private static int statusCode(String statusLine)
	{
		// e.g. "HTTP/1.1 200 OK"
		String[] parts = statusLine.trim().split(" +");
		try
		{
			return parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}


	/**
	 * Skip the element at the current start tag, up to its end tag.
	 */
	private void skip() throws XmlPullParserException, IOException
	{
		int depth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth)
		{
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT)
			{
				return;
			}
		}
	}


	/**
	 * Read the rest of the multistatus (the remaining responses are skipped), e.g. to get its sync-token.
	 */
	public void readMultiStatus() throws IOException
	{
		while (hasMoreResponses())
		{
			try
			{
				skip();
			}
			catch (XmlPullParserException e)
			{
				throw new IOException("can't parse multistatus", e);
			}
		}
	}


	/**
	 * @return The sync-token of the multistatus, if it has one and it has been read.
	 */
	public String getSyncToken()
	{
		return syncToken;
	}


	public void close() throws IOException
	{
		in.close();
	}
}
