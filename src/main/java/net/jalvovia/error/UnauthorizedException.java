package net.jalvovia.error;

/**
 * Exception when status code is {@code 401}.
 */
public class UnauthorizedException extends ClientException
{
	public UnauthorizedException(final String statusMessage)
	{
		// The status code is always 401.
		super(401, statusMessage);
	}
}
