package parser;

/**
 * Thrown when a calendar or vCard stream does not have the structure of a component.
 */
public class VCardParseException extends Exception
{
	public VCardParseException()
	{
		super();
	}


	public VCardParseException(String message)
	{
		super(message);
	}


	public VCardParseException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
