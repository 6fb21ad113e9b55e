package webdav;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler for one element and its content. Handlers of outer elements pass the events of inner elements on to the handler of that
 * element.
 */
public abstract class XmlElementHandler extends DefaultHandler
{
	@Override
	public abstract void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException;


	@Override
	public abstract void endElement(String namespaceURI, String localName, String qName) throws SAXException;


	@Override
	public abstract void characters(char[] chars, int start, int length);
}
