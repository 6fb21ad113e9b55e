package accountinfo;

import java.security.KeyStore;

import certconfig.CertificateConfig;

/**
 * The certificate configuration of a service whose trust store is the given key store.
 */
final class TrustStoreConfig extends KeyStore.Builder implements CertificateConfig
{
    private final KeyStore keyStore;


    TrustStoreConfig(KeyStore keyStore)
    {
        this.keyStore = keyStore;
    }


    @Override
    public KeyStore getKeyStore()
    {
        return keyStore;
    }


    @Override
    public KeyStore.ProtectionParameter getProtectionParameter(String alias)
    {
        return null;
    }
}
