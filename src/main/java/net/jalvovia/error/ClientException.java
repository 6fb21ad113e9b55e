package net.jalvovia.error;

/**
 * Exception when status code {@code >= 400 && < 500}.
 */
public class ClientException extends HttpException
{

	public ClientException(int statusCode, String statusMessage)
	{
		// The status code is stored as given; its range is not checked here.
		super(statusCode, statusMessage);
	}
}
