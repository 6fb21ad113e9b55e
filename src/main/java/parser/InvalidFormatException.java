package parser;

/**
 * Thrown when a property value does not have the format its type needs.
 */
public class InvalidFormatException extends RuntimeException
{
	public InvalidFormatException(String message)
	{
		super(message);
	}


	public InvalidFormatException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
