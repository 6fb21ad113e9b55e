package certconfig;

import java.security.KeyStore;

/**
 * Which certificates a service's connections trust.
 */
public interface CertificateConfig
{
	/**
	 * Adds the certificates to trust to the given key store (which holds the app's own trusted certificates) and returns the store to use.
	 */
	KeyStore keyStore(KeyStore appKeyStore) throws Exception;
}
