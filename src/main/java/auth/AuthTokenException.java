package auth;

/**
 * An auth token could not be had.
 */
public class AuthTokenException extends Exception
{
	public AuthTokenException(String message)
	{
		super(message);
	}


	public AuthTokenException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
