package accountinfo;

import java.net.URI;
import java.security.KeyStore;

import keystores.KeyStoreProvider;

/**
 * One server (service) of an account: where it is and which certificates to trust. It is the library's account service
 * {@link g2.e_2}, under readable names.
 */
public interface AccountInfo extends g2.e_2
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


    @Override
    default URI a()
    {
        return uri();
    }
}
