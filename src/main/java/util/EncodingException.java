package util;

/**
 * Thrown when a content line names an encoding or charset that is not supported.
 */
public class EncodingException extends Exception
{
	public EncodingException()
	{
		super();
	}


	public EncodingException(String message)
	{
		super(message);
	}


	public EncodingException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
