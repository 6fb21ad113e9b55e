package webdav;

/**
 * The calendarserver.org subscribed property of a subscription collection.
 */
public class SubscribedProperty extends TextProperty
{
	static
	{
		register(getPropertyName(), "http://calendarserver.org/ns/", SubscribedProperty.class);
	}


	public static String getPropertyName()
	{
		return "subscribed";
	}


	public SubscribedProperty(String localName, String namespace)
	{
		super(localName, namespace);
	}
}
