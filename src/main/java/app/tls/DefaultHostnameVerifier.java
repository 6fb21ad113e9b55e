package app.tls;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;


/**
 * Checks the host name against the certificate's subject alternative names and common name; a wildcard matches one label only. A
 * mismatch throws a {@link HostnameMismatchException}.
 */
public class DefaultHostnameVerifier extends AbstractVerifier
{
	@Override
	public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException
	{
		try
		{
			verify(host, cns, subjectAlts, true);
		}
		catch (HostnameMismatchException e)
		{
			throw e;
		}
		catch (SSLException e)
		{
			throw new HostnameMismatchException(e.getMessage(), host, null, e);
		}
	}


	@Override
	public String toString()
	{
		return "DEFAULT";
	}
}
