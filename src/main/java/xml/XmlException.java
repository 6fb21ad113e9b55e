package xml;

/**
 * A problem with XML data: building, writing or reading it.
 */
public class XmlException extends Exception
{
	public XmlException(String message)
	{
		super(message);
	}


	public XmlException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
