package calendar.adapter;

/**
 * Thrown when a calendar component can not be read or written.
 */
public class AdapterException extends Exception
{
	public AdapterException(String message)
	{
		super(message);
	}


	public AdapterException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
