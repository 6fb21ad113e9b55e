package webdav;

/**
 * The CalDAV calendar-home-set property (RFC 4791): the hrefs of the collections holding the user's calendars.
 */
public class CalendarHomeSetProperty extends HrefListProperty2
{
	static
	{
		register(getPropertyName(), "urn:ietf:params:xml:ns:caldav", CalendarHomeSetProperty.class);
	}


	public static String getPropertyName()
	{
		return "calendar-home-set";
	}


	public CalendarHomeSetProperty(String localName, String namespace)
	{
		super(localName, namespace);
		// the super constructor registers the plain href list, take the name back
		register(localName, namespace, CalendarHomeSetProperty.class);
	}
}
