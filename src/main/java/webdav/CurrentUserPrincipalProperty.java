/*
 * Reads the DAV:current-user-principal element from SAX events with a small state machine.
 * startElement and endElement move the state between the property, an href inside it and an
 * unauthenticated marker inside it. appendText keeps text only while inside an href, and each
 * closing href turns the collected pieces into one trimmed entry of the href list. copyFrom takes
 * the hrefs and the unauthenticated flag from another instance of the same class.
 */
package webdav;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The DAV: current-user-principal property (RFC 5397): the hrefs of the current user's principal, or an unauthenticated marker.
 */
public class CurrentUserPrincipalProperty extends DavProperty
{
	// 0 = outside, 1 = inside the property, 2 = inside an href, 3 = inside unauthenticated
	private int state;
	/**
	 * One entry per closed href, in document order; getHrefs hands out this list itself, not a
	 * copy.
	 */
	private final List<String> hrefs = new ArrayList<String>(4);
	/**
	 * SAX may deliver one text node in several calls, so the pieces are gathered here and joined
	 * when the href closes.
	 */
	private final ArrayList<String> textParts = new ArrayList<String>();
	private boolean unauthenticated;

	static
	{
		register(getPropertyName(), "DAV:", CurrentUserPrincipalProperty.class);
	}


	public static String getPropertyName()
	{
		return "current-user-principal";
	}


	public CurrentUserPrincipalProperty()
	{
		super(getPropertyName(), "DAV:");
	}


	@Override
	public void appendText(char[] chars, int start, int length)
	{
		// Whitespace between elements and any text in unauthenticated are dropped.
		if (state == 2)
		{
			textParts.add(new String(chars, start, length));
		}
	}


	@Override
	public void copyFrom(DavProperty davProperty)
	{
		super.copyFrom(davProperty);
		// For another property type only the superclass state is copied; hrefs and the flag stay
		// as they were.
		if (davProperty instanceof CurrentUserPrincipalProperty)
		{
			hrefs.clear();
			hrefs.addAll(((CurrentUserPrincipalProperty) davProperty).hrefs);
			unauthenticated = ((CurrentUserPrincipalProperty) davProperty).unauthenticated;
		}
	}


	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException
	{
		switch (state)
		{
			case 0:
				if ("DAV:".equals(namespaceURI) && getPropertyName().equalsIgnoreCase(localName))
				{
					state = 1;
				}
				break;
			case 1:
				if ("DAV:".equals(namespaceURI) && "href".equalsIgnoreCase(localName))
				{
					// Cleared so one href's text never carries over into the next href.
					textParts.clear();
					state = 2;
				}
				else if ("DAV:".equals(namespaceURI) && "unauthenticated".equalsIgnoreCase(localName))
				{
					unauthenticated = true;
					state = 3;
				}
				break;
			default:
				throw new SAXException("unexpected child node in current-user-principal");
		}
	}


	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		switch (state)
		{
			case 0:
				throw new SAXException("Got closing tag after all tags were closed!");
			case 1:
				state = 0;
				break;
			case 2:
				// E.g. the pieces " /principals/" and "user/ " become "/principals/user/".
				hrefs.add(TextUtils.join("", textParts).trim());
				state = 1;
				break;
			case 3:
				state = 1;
				break;
		}
	}


	public List<String> getHrefs()
	{
		return hrefs;
	}


	public boolean isUnauthenticated()
	{
		return unauthenticated;
	}
}
