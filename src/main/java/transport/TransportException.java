package transport;

import java.io.IOException;


/**
 * A request could not be carried to the server or its response could not be read.
 */
public class TransportException extends IOException
{
	public TransportException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
