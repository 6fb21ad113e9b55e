/*
 * Holds one namespaced XML element in memory for DavXmlWriter to write. Subclasses fill the
 * protected collections directly, and the getters return those same collections.
 */
package xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


/**
 * A namespaced XML element in memory: name, attributes, text and child elements, written by {@link DavXmlWriter}.
 */
public class XmlElement
{
	protected final String namespace;
	protected final String name;
	/**
	 * Insertion order is kept, so attributes are written in the order they were set.
	 */
	protected final Map<String, String> attributes = new LinkedHashMap<String, String>();
	protected final List<XmlElement> children = new ArrayList<XmlElement>();
	/**
	 * Null means no text; with no children as well, DavXmlWriter writes a self-closing tag.
	 */
	protected String text;


	public XmlElement(String namespace, String name)
	{
		this.namespace = namespace;
		this.name = name;
	}


	public String getNamespace()
	{
		return namespace;
	}


	public String getName()
	{
		return name;
	}


	public String getText()
	{
		return text;
	}


	public Map<String, String> getAttributes()
	{
		return attributes;
	}


	public List<XmlElement> getChildren()
	{
		return children;
	}
}
