package app.dav2;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

/**
 * A hostname verifier that accepts wildcards for sub-domains and reports failures as
 * {@link CertificateValidationException}. Its 'toString()' method returns "DAV_COMPAT".
 */
public class CompatHostnameVerifier extends AbstractVerifier
{

    @Override
    public final String toString()
    {
        return "DAV_COMPAT";
    }


    @Override
    public void verify(String host, String[] cns, String[] subjectAlts) throws CertificateValidationException
    {
        try
        {
            verify(host, cns, subjectAlts, false);
        }
        catch (SSLException e)
        {
            throw new CertificateValidationException("hostname missmatch", host, e);
        }

    }

}
