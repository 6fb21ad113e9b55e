package webdav;

/**
 * The calendarserver.org getctag property: a token that changes whenever the collection's content changes.
 */
public class CtagProperty extends TextProperty
{
	static
	{
		register(getPropertyName(), "http://calendarserver.org/ns/", CtagProperty.class);
	}


	public static String getPropertyName()
	{
		return "getctag";
	}


	public CtagProperty(String localName, String namespace)
	{
		super(localName, namespace);
	}
}
