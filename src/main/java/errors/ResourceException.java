package errors;

/**
 * Thrown when a resource does not hold what the code needs from it.
 */
public class ResourceException extends Exception
{
	public ResourceException(String message)
	{
		super(message);
	}
}
