/*
 * An SSL exception that can carry the X509 certificate that failed validation; getCertificate
 * returns null when the constructor without a certificate was used.
 */
package app.dav2;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

public class CertificateValidationException extends SSLException {
    private final X509Certificate certificate;

    public CertificateValidationException(String message, String baseUrl, Throwable cause) {
        super(message, cause);
        certificate = null;
    }

    public CertificateValidationException(String message, String baseUrl, X509Certificate certificate, Throwable cause) {
        super(message, cause);
        this.certificate = certificate;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
