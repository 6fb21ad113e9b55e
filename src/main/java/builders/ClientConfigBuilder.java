/*
 * Collects properties to set, each with a value, and properties to remove, and renders them as a
 * PROPPATCH propertyupdate body. setParameter and addCodec fill two separate collections,
 * getProperties merges them, and toXml writes a set section and a remove section, leaving out any
 * that is empty. Values become element text through the text helper, which has special forms for
 * opaque colours and URIs.
 */
package builders;

import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.webdav.MultiStatusHandlers;

import xml.CodecRegistry;
import xml.DavXmlElement;
import xml.DavXmlWriter;

/**
 * A PROPPATCH request: properties to set to a value and properties to remove. Values are written as text.
 */
public final class ClientConfigBuilder
{
	private final MultiStatusHandlers handlers;
	/**
	 * A plain list, so removing the same descriptor twice puts it in the body twice.
	 */
	private final List<CodecRegistry<?>> removed = new ArrayList<CodecRegistry<?>>(4);
	/**
	 * Ordered by first insertion; setting the same descriptor again keeps its position but
	 * replaces its value.
	 */
	private final Map<CodecRegistry<?>, Object> set = new LinkedHashMap<CodecRegistry<?>, Object>(8);


	public ClientConfigBuilder(MultiStatusHandlers handlers)
	{
		this.handlers = handlers;
	}


	/**
	 * Remove the given property.
	 */
	public ClientConfigBuilder addCodec(CodecRegistry<?> property)
	{
		removed.add(property);
		return this;
	}


	/**
	 * Set the given property to the value.
	 */
	public ClientConfigBuilder setParameter(CodecRegistry<?> property, Object value)
	{
		set.put(property, value);
		return this;
	}


	public MultiStatusHandlers getHandlers()
	{
		return handlers;
	}


	/**
	 * @return All properties this request sets or removes.
	 */
	public List<CodecRegistry<?>> getProperties()
	{
		// The set properties come first, then the removed ones; a descriptor both set and removed
		// appears twice.
		List<CodecRegistry<?>> result = new ArrayList<CodecRegistry<?>>(set.keySet());
		result.addAll(removed);
		return result;
	}


	/**
	 * @return The PROPPATCH request body.
	 */
	public String toXml()
	{
		DavXmlElement update = new DavXmlElement("DAV:", "propertyupdate");
		// An empty set map writes no set element at all, not an empty one.
		if (!set.isEmpty())
		{
			DavXmlElement prop = new DavXmlElement("DAV:", "prop");
			for (Map.Entry<CodecRegistry<?>, Object> entry : set.entrySet())
			{
				DavXmlElement element = new DavXmlElement(entry.getKey().qualifiedName.namespace, entry.getKey().qualifiedName.name);
				// A null value leaves the element empty, which sets the property to no content
				// rather than removing it.
				if (entry.getValue() != null)
				{
					element.setText(text(entry.getValue()));
				}
				prop.addChild(element);
			}
			update.addChild(new DavXmlElement("DAV:", "set").addChild(prop));
		}
		// Removals carry only the element name, without any value.
		if (!removed.isEmpty())
		{
			DavXmlElement prop = new DavXmlElement("DAV:", "prop");
			for (CodecRegistry<?> property : removed)
			{
				prop.addChild(new DavXmlElement(property.qualifiedName.namespace, property.qualifiedName.name));
			}
			update.addChild(new DavXmlElement("DAV:", "remove").addChild(prop));
		}
		StringWriter out = new StringWriter();
		DavXmlWriter writer = new DavXmlWriter(out);
		writer.write(update);
		writer.finish();
		return out.toString();
	}


	/**
	 * Renders a value as element text; non-Integer, non-URI values fall back to toString, and a
	 * null value throws, which toXml avoids by checking first.
	 */
	private static String text(Object value)
	{
		// Only integers whose top byte is 0xff take this branch: 0xFF3366CC becomes "#3366CC" and
		// -1 becomes "#FFFFFF", while 0x003366CC is not fully opaque and is written as the decimal
		// "3366604".
		if (value instanceof Integer && ((Integer) value).intValue() >>> 24 == 0xff)
		{
			// an opaque ARGB color, written as #RRGGBB
			return String.format("#%06X", ((Integer) value).intValue() & 0xffffff);
		}
		if (value instanceof URI)
		{
			// toASCIIString percent-encodes any non-ASCII characters so the text holds only ASCII.
			return ((URI) value).toASCIIString();
		}
		return value.toString();
	}
}
