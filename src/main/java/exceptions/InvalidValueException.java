package exceptions;

/**
 * Thrown when a content line value is missing or not valid for its property.
 */
public class InvalidValueException extends Exception
{
	public InvalidValueException()
	{
		super();
	}


	public InvalidValueException(String message)
	{
		super(message);
	}


	public InvalidValueException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
