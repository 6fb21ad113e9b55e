package accountinfo;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import certconfig.CertificateConfig;
import keystores.KeyStoreProvider;

/**
 * One server (service) of an account: where it is and which certificates to trust. It is the library's account service
 * {@link g2.e_2} and the sync adapters' {@link model.AccountInfo}, under readable names.
 */
public interface AccountInfo extends g2.e_2, model.AccountInfo
{
    URI uri();

    KeyStoreProvider<KeyStore> trustStore();

    /**
     * The text to show for the service.
     */
    String label();

    /**
     * The name (type) of the service, e.g. "caldav" or "draterix".
     */
    String name();


    /**
     * The certificates the service has pinned for itself, if any.
     */
    default optional.OptionalValue<KeyStore> keyStore()
    {
        return optionals.Absent.absent();
    }


    @Override
    default URI a()
    {
        return uri();
    }


    @Override
    default String getKey()
    {
        return name();
    }


    @Override
    default URI getUri()
    {
        return uri();
    }


    /**
     * The trust store as a certificate configuration; {@code null} (the app's own trust store) when the service uses the
     * system's.
     */
    @Override
    default CertificateConfig getCertificateConfig()
    {
        try
        {
            KeyStore trustStore = trustStore().value();
            return trustStore == null ? null : new TrustStoreConfig(trustStore);
        }
        catch (IOException | GeneralSecurityException e)
        {
            throw new IllegalStateException("Can't load trust store of " + uri(), e);
        }
    }
}
