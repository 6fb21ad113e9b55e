package xml;

/**
 * An XML element of a DAV request body. The builder methods return the element itself, so children can be chained.
 */
public class DavXmlElement extends XmlElement
{
	public DavXmlElement(String namespace, String name)
	{
		super(namespace, name);
	}


	public DavXmlElement addChild(XmlElement child)
	{
		children.add(child);
		return this;
	}


	public DavXmlElement setText(String text)
	{
		this.text = text;
		return this;
	}


	/**
	 * Set an attribute (without namespace) of this element.
	 */
	public DavXmlElement setAttribute(String name, String value)
	{
		attributes.put(name, value);
		return this;
	}
}
