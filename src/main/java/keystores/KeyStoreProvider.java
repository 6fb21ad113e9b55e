package keystores;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Gives a key store (e.g. the trust store to check a server's certificates with).
 */
public interface KeyStoreProvider<T>
{
    T value() throws IOException, GeneralSecurityException;
}
