package util;

/**
 * Thrown when a content line value contains characters its format does not allow.
 */
public class ValueFormatException extends Exception
{
	public ValueFormatException()
	{
		super();
	}


	public ValueFormatException(String message)
	{
		super(message);
	}


	public ValueFormatException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
