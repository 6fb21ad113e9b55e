package truststores;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Collections;

import keystores.KeyStoreProvider;

/**
 * A trust store holding the certificates the given key store holds now (a copy, so later changes to that store don't
 * show here).
 */
public final class ExtendedProperty<T extends KeyStore> implements KeyStoreProvider<KeyStore>
{
    private final KeyStore keyStore;


    public ExtendedProperty(T source) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException
    {
        keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        for (String alias : Collections.list(source.aliases()))
        {
            if (source.isCertificateEntry(alias))
            {
                keyStore.setCertificateEntry(alias, source.getCertificate(alias));
            }
        }
    }


    @Override
    public KeyStore value()
    {
        return keyStore;
    }
}
