package remote;

/**
 * Thrown when a bound service can't deliver what was asked of it.
 */
public class SyncServiceException extends Exception
{
	public SyncServiceException(String message)
	{
		super(message);
	}


	public SyncServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
