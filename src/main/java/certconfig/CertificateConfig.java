package certconfig;

/**
 * Which certificates a service's connections trust, as the account service describes it (see keystore.KeyStoreLoader, which takes a
 * java.security.KeyStore.Builder configuration).
 */
public interface CertificateConfig
{
}
