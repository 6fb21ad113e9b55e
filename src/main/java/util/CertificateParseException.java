package util;

/**
 * Thrown when data that should hold a certificate can't be parsed.
 */
public class CertificateParseException extends IllegalArgumentException
{
	public CertificateParseException(String message)
	{
		super(message);
	}


	public CertificateParseException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
