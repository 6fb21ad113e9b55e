package app.tls;

import javax.net.ssl.SSLException;


/**
 * A TLS handshake that failed while a client certificate was offered: the server most likely refused the client certificate.
 */
public class HandshakeFailureException extends SSLException
{
	private final String[] aliases;


	public HandshakeFailureException(String message, String[] aliases)
	{
		super(message);
		this.aliases = aliases;
	}


	/**
	 * @return The aliases of the client keys that were offered.
	 */
	public String[] getAliases()
	{
		return aliases;
	}
}
