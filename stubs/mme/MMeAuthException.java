// Stand-in for the iCloud-style sign-in client's error: the sign-in service refused or could not be asked.
package mme;

public class MMeAuthException extends Exception
{
	public MMeAuthException(String message)
	{
		super(message);
	}
}
