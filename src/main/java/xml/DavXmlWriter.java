package xml;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;


/**
 * Writes a tree of {@link XmlElement}s as an UTF-8 XML document. Namespaces get short prefixes ("D" for DAV:, "C" for CalDAV, "CR" for
 * CardDAV, "CS" for calendarserver.org, "ns&lt;n&gt;" for others), all declared on the root element. The document is written by
 * {@link #finish()}, so children may still be added to the root after {@link #writeRoot(XmlElement)}.
 */
public class DavXmlWriter
{
	private final Writer out;
	private final Map<String, String> prefixes = new LinkedHashMap<String, String>();
	private XmlElement root;


	public DavXmlWriter(Writer out)
	{
		this.out = out;
	}


	/**
	 * Declare a namespace on the root element.
	 */
	public void addNamespace(String namespace)
	{
		prefix(namespace);
	}


	public void writeRoot(XmlElement root)
	{
		this.root = root;
	}


	public void write(XmlElement element)
	{
		writeRoot(element);
	}


	/**
	 * Write the document.
	 */
	public void finish()
	{
		if (root == null)
		{
			return;
		}
		collectNamespaces(root);
		StringBuilder b = new StringBuilder(512);
		b.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
		writeElement(b, root, true);
		try
		{
			out.write(b.toString());
			out.flush();
		}
		catch (IOException e)
		{
			throw new IllegalStateException("can't write XML", e);
		}
	}


	private void collectNamespaces(XmlElement element)
	{
		prefix(element.getNamespace());
		for (XmlElement child : element.getChildren())
		{
			collectNamespaces(child);
		}
	}


	private String prefix(String namespace)
	{
		String prefix = prefixes.get(namespace);
		if (prefix == null)
		{
			if ("DAV:".equals(namespace))
			{
				prefix = "D";
			}
			else if ("urn:ietf:params:xml:ns:caldav".equals(namespace))
			{
				prefix = "C";
			}
			else if ("urn:ietf:params:xml:ns:carddav".equals(namespace))
			{
				prefix = "CR";
			}
			else if ("http://calendarserver.org/ns/".equals(namespace))
			{
				prefix = "CS";
			}
			else
			{
				prefix = "ns" + prefixes.size();
			}
			prefixes.put(namespace, prefix);
		}
		return prefix;
	}


	private void writeElement(StringBuilder b, XmlElement element, boolean isRoot)
	{
		String tag = prefix(element.getNamespace()) + ":" + element.getName();
		b.append('<').append(tag);
		if (isRoot)
		{
			for (Map.Entry<String, String> ns : prefixes.entrySet())
			{
				b.append(" xmlns:").append(ns.getValue()).append("=\"").append(escape(ns.getKey())).append('"');
			}
		}
		for (Map.Entry<String, String> attribute : element.getAttributes().entrySet())
		{
			b.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
		}
		if (element.getChildren().isEmpty() && element.getText() == null)
		{
			b.append("/>\n");
			return;
		}
		b.append('>');
		if (element.getText() != null)
		{
			b.append(escape(element.getText()));
		}
		if (!element.getChildren().isEmpty())
		{
			b.append('\n');
			for (XmlElement child : element.getChildren())
			{
				writeElement(b, child, false);
			}
		}
		b.append("</").append(tag).append(">\n");
	}


	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
