package truststores;

import java.security.KeyStore;

import keystores.KeyStoreProvider;

/**
 * The trust stores an account's servers are checked with.
 */
public final class TrustStores
{
    private TrustStores()
    {
    }


    /**
     * The system's trust store. Its value is {@code null}, which a {@link javax.net.ssl.TrustManagerFactory} takes as the
     * system's default trust store.
     */
    public static KeyStoreProvider<KeyStore> systemTrustStore()
    {
        return () -> null;
    }
}
