package auth;

/**
 * A sync could not authenticate.
 */
public class SyncAuthException extends Exception
{
	public SyncAuthException(String message)
	{
		super(message);
	}
}
