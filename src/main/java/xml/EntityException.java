package xml;

/**
 * An XML element or entity that can't be built as asked.
 */
public class EntityException extends XmlException
{
	public EntityException(String message)
	{
		super(message);
	}
}
