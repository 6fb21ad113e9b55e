/*
 * Registers this text property class under the CalDAV calendar-description name when the class is
 * initialized.
 */
package webdav;

/**
 * The CalDAV calendar-description property (RFC 4791).
 */
public class CalendarDescriptionProperty extends TextProperty
{
	static
	{
		// Runs only once the class is initialized, so nothing is registered before this class is
		// loaded.
		register(getPropertyName(), "urn:ietf:params:xml:ns:caldav", CalendarDescriptionProperty.class);
	}


	public static String getPropertyName()
	{
		return "calendar-description";
	}


	public CalendarDescriptionProperty(String localName, String namespace)
	{
		super(localName, namespace);
	}
}
