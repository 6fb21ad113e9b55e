package exceptions;

/**
 * Thrown when a component does not accept a property or sub-component.
 */
public class PropertyException extends Exception
{
	public PropertyException()
	{
		super();
	}


	public PropertyException(String message)
	{
		super(message);
	}


	public PropertyException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
