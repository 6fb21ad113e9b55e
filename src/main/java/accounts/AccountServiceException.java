package accounts;

/**
 * The account service could not tell about an account.
 */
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
