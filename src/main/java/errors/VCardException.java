package errors;

/**
 * Thrown when a calendar or vCard entity can not be created or is not allowed in the current profile.
 */
public class VCardException extends Exception
{
	public VCardException()
	{
		super();
	}


	public VCardException(String message)
	{
		super(message);
	}


	public VCardException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
