package oauth2error;

/**
 * An error answer of an OAuth2 server (RFC 6749, section 4.1.2.1 and 5.2): the error code, its description, its uri
 * and the state the error came with.
 */
public class OAuth2Exception extends Exception
{
	private final String error;
	private final String description;
	private final String uri;
	private final String state;


	public OAuth2Exception(String error, String description, String uri, String state)
	{
		super(description == null ? error : error + ": " + description);
		this.error = error;
		this.description = description;
		this.uri = uri;
		this.state = state;
	}


	public String getError()
	{
		return error;
	}


	public String getDescription()
	{
		return description;
	}


	public String getUri()
	{
		return uri;
	}


	public String getState()
	{
		return state;
	}
}
