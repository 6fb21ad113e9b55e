package errors;

/**
 * Thrown when a request is refused for want of authorization, or may not be sent at all (e.g. a write on a read-only client).
 */
public class AuthFailureException extends Exception
{
	public AuthFailureException()
	{
		super();
	}


	public AuthFailureException(String message)
	{
		super(message);
	}


	public AuthFailureException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
