package calendar.adapter;

/**
 * Thrown when an event holds data that can't be synced (e.g. an invalid RRULE in strict mode).
 */
public class InvalidEventException extends Exception
{
	public InvalidEventException(String message)
	{
		super(message);
	}


	public InvalidEventException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
