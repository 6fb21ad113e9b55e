package app.tls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509KeyManager;


/**
 * Maps a failed handshake of a socket that offers client keys to a {@link HandshakeFailureException} naming those keys.
 */
public class HandshakeErrorMapper
{
	private final List<String> aliases = new ArrayList<String>();


	public HandshakeErrorMapper(KeyManager[] keyManagers)
	{
	}


	/**
	 * Collect the client key aliases of the given key managers.
	 *
	 * @return This instance.
	 */
	public HandshakeErrorMapper map(KeyManager[] keyManagers)
	{
		if (keyManagers != null)
		{
			for (KeyManager keyManager : keyManagers)
			{
				if (keyManager instanceof X509KeyManager)
				{
					for (String type : new String[] { "RSA", "EC", "DSA" })
					{
						String[] found = ((X509KeyManager) keyManager).getClientAliases(type, null);
						if (found != null)
						{
							aliases.addAll(Arrays.asList(found));
						}
					}
				}
			}
		}
		return this;
	}


	/**
	 * @return A {@link HandshakeFailureException} if client keys were offered on the socket's handshake, <code>null</code> otherwise.
	 */
	public HandshakeFailureException findFailure(SSLSocket socket)
	{
		if (aliases.isEmpty())
		{
			return null;
		}
		return new HandshakeFailureException("handshake failed, client certificate rejected", aliases.toArray(new String[aliases.size()]));
	}
}
