package errors;

/**
 * The server refused the credentials (401).
 */
public class UnauthorizedException extends StatusException
{
	public UnauthorizedException(String message)
	{
		super(401, "Unauthorized", message);
	}
}
