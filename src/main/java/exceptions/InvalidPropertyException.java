package exceptions;

/**
 * Thrown when a content line can not be decoded.
 */
public class InvalidPropertyException extends Exception
{
	public InvalidPropertyException()
	{
		super();
	}


	public InvalidPropertyException(String message)
	{
		super(message);
	}


	public InvalidPropertyException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
