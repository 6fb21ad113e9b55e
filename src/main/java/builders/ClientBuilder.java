/*
 * Holds the property descriptors a PROPFIND asks for, the Depth and the multistatus handlers, and
 * renders the request body as XML. Callers add descriptors through the chained add method, read
 * them back through the getters, and call toXml to get a body whose prop element lists one empty
 * child per descriptor, in the order they were added.
 */
package builders;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dmfs.webdav.MultiStatusHandlers;

import xml.CodecRegistry;
import xml.DavXmlElement;
import xml.DavXmlWriter;

/**
 * A PROPFIND request of some properties at a depth.
 */
public final class ClientBuilder
{
	private final MultiStatusHandlers handlers;
	private final int depth;
	/**
	 * Kept in insertion order with no duplicates and no nulls, which add enforces.
	 */
	private final List<CodecRegistry<?>> properties = new ArrayList<CodecRegistry<?>>(16);


	/**
	 * @param depth
	 *         The Depth of the request, see {@link davclient.ConfigDefaults}.
	 */
	public ClientBuilder(MultiStatusHandlers handlers, int depth)
	{
		this.handlers = handlers;
		this.depth = depth;
	}


	/**
	 * Request the given properties.
	 */
	public ClientBuilder add(CodecRegistry<?>... properties)
	{
		// Null entries are skipped, and a descriptor already in the list is not added again, so
		// calling add twice with the same descriptor still requests it once.
		for (CodecRegistry<?> property : properties)
		{
			if (property != null && !this.properties.contains(property))
			{
				this.properties.add(property);
			}
		}
		return this;
	}


	public List<CodecRegistry<?>> getProperties()
	{
		// A read-only view over the live list, so descriptors added later show up through a view
		// taken earlier.
		return Collections.unmodifiableList(properties);
	}


	public int getDepth()
	{
		return depth;
	}


	public MultiStatusHandlers getHandlers()
	{
		return handlers;
	}


	/**
	 * @return The PROPFIND request body.
	 */
	public String toXml()
	{
		DavXmlElement prop = new DavXmlElement("DAV:", "prop");
		for (CodecRegistry<?> property : properties)
		{
			// Each property becomes an empty element under its own namespace and name, since a
			// PROPFIND only names the properties it wants.
			prop.addChild(new DavXmlElement(property.qualifiedName.namespace, property.qualifiedName.name));
		}
		StringWriter out = new StringWriter();
		DavXmlWriter writer = new DavXmlWriter(out);
		writer.write(new DavXmlElement("DAV:", "propfind").addChild(prop));
		// The writer is finished before the buffer is read, so the body is complete.
		writer.finish();
		return out.toString();
	}
}
