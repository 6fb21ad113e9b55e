// Stands in for the OAuth2 client library's protocol exception: the provider's answer breaks the OAuth2 protocol.
package exceptions;

public class AccountServiceException extends Exception
{
	public AccountServiceException(String message)
	{
		super(message);
	}


	public AccountServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
