package errors;

/**
 * A DAV resource (collection or member) that the server reports as not found (404).
 */
public class DavNotFoundException extends StatusException
{
	public DavNotFoundException(String message)
	{
		super(404, "Not Found", message);
	}
}
