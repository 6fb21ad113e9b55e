package exceptions;

/**
 * Thrown when a property or one of its parameters can not be found or addressed.
 */
public class PropertyNotFoundException extends RuntimeException
{
	public PropertyNotFoundException()
	{
		super();
	}


	public PropertyNotFoundException(String message)
	{
		super(message);
	}


	public PropertyNotFoundException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
