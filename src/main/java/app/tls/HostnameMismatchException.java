/*
 * Carries the host name and server certificate of a failed host name check next to the message and
 * cause; the certificate may be null, as DefaultHostnameVerifier wraps its SSLException without
 * one.
 */
package app.tls;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;


/**
 * The server's certificate doesn't name the host that was connected to.
 */
public class HostnameMismatchException extends SSLException
{
	private final String host;
	private final X509Certificate certificate;


	public HostnameMismatchException(String message, String host, X509Certificate certificate, Throwable cause)
	{
		super(message, cause);
		this.host = host;
		this.certificate = certificate;
	}


	public String getHost()
	{
		return host;
	}


	public X509Certificate getCertificate()
	{
		return certificate;
	}
}
