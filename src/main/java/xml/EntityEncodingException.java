package xml;

/**
 * XML data that can't be encoded.
 */
public class EntityEncodingException extends XmlException
{
	public EntityEncodingException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
