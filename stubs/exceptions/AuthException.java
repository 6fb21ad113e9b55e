// Stands in for the OAuth2 client library's authorization exception: the provider answered with an OAuth2 error
// (RFC 6749 4.1.2.1 / 5.2), its error code and description.
package exceptions;

public class AuthException extends Exception
{
	private final String error;
	private final String description;


	public AuthException(String error, String description)
	{
		super(description == null ? error : error + ": " + description);
		this.error = error;
		this.description = description;
	}


	public String getError()
	{
		return error;
	}


	public String getDescription()
	{
		return description;
	}
}
