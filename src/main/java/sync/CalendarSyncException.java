package sync;

/**
 * A calendar resource could not be read or processed during a sync.
 */
public class CalendarSyncException extends Exception
{
	public CalendarSyncException(String message)
	{
		super(message);
	}
}
