package oauth2error;

/**
 * An answer of an OAuth2 server that breaks the protocol (wrong state, no code, unreadable token response).
 */
public class OAuth2ProtocolException extends Exception
{
	public OAuth2ProtocolException(String message)
	{
		super(message);
	}


	public OAuth2ProtocolException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
