package app.dav2;

import android.os.Build;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import logging.Logger;

/**
 * A {@link X509TrustManager} that first attempts to validate against the system trust store and if that fails, it uses a user provided key store. This allows us to mix-and-match
 * certificates from system trust store with the ones in the user's keyring.
 */
public class CustomTrustManager implements X509TrustManager
{

    /**
     * The user key store from the last setKeyStore call. Null means there is no user store, and
     * isInKeyStore then reports false.
     */
    private KeyStore keyStore;

    /**
     * The system trust manager used to validate against the system wide trusted certificates.
     */
    private X509TrustManager systemTrustManager = null;

    /**
     * The customTrustManager trust manager used to validate against certificates from the keyring provided by the user
     */
    private X509TrustManager customTrustManager = null;

    /**
     * A set of trusted certificates to be used against servers using self signed certificates.
     */
    private Set<X509Certificate> trustedCertificates = new HashSet<X509Certificate>();

    /**
     * The system issuers plus the user store's issuers. It is rebuilt on every setKeyStore call
     * and returned as is.
     */
    private X509Certificate[] acceptedIssuers;

    /**
     * If set, the system trust store is not used for the first validation attempt. Instead the user key store (or an empty one, if there is none) is used.
     */
    private boolean useSystemTrustStore = false;


    /**
     * Create a new {@link CustomTrustManager}.
     */
    public CustomTrustManager(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException
    {
        // This must come before setKeyStore, which reads the system manager's accepted issuers.
        systemTrustManager = createTrustManager(null);
        setKeyStore(keyStore);
    }


    /**
     * A null key store makes the factory use the platform default trust store. The first
     * X509TrustManager is returned; if there is none, NoSuchAlgorithmException is thrown.
     */
    private static X509TrustManager createTrustManager(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException
    {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        TrustManager trustManagers[] = trustManagerFactory.getTrustManagers();
        for (int i = 0; i < trustManagers.length; i++)
        {
            if (trustManagers[i] instanceof X509TrustManager)
            {
                return (X509TrustManager) trustManagers[i];
            }
        }
        throw new NoSuchAlgorithmException("no X509TrustManager found");
    }


    /**
     * Check if this certificate is in our own TrustStore.
     *
     * @param x509Certificate The certificate to check.
     * @return true, if the certificate was found, false otherwise.
     * @throws KeyStoreException Thrown if the {@link KeyStore} wasn't initialized.
     */
    private boolean isInKeyStore(X509Certificate x509Certificate) throws KeyStoreException
    {
        if (keyStore == null)
        {
            return false;
        }
        //check if the new cert is in our TrustStore
        return keyStore.getCertificateAlias(x509Certificate) != null;
    }


    /**
     * Check that each certificate up to index end is signed by the following one in the chain.
     */
    private static boolean isChainLinked(X509Certificate[] chain, int end)
    {
        try
        {
            for (int i = 0; i < end; i++)
            {
                chain[i].verify(chain[i + 1].getPublicKey());
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }


    /**
     * If set, the system trust store is not used for the first validation attempt. Instead the user key store (or an empty one, if there is none) is used.
     *
     * @param value The new value to use.
     */
    public void setUseSystemTrustStore(boolean value)
    {
        this.useSystemTrustStore = value;
    }


    /**
     * Set a new {@link KeyStore}.
     *
     * @param trustedKeyStore The new keyring to use.
     */
    public void setKeyStore(KeyStore trustedKeyStore) throws KeyStoreException, NoSuchAlgorithmException
    {
        List<X509Certificate> acceptedIssuers = new ArrayList<X509Certificate>();
        // System issuers are always listed, even when useSystemTrustStore makes validation skip
        // the system store.
        acceptedIssuers.addAll(Arrays.asList(systemTrustManager.getAcceptedIssuers()));

        if (trustedKeyStore != null)
        {
            customTrustManager = createTrustManager(trustedKeyStore);
            acceptedIssuers.addAll(Arrays.asList(customTrustManager.getAcceptedIssuers()));
        }
        else
        {
            customTrustManager = null;
        }

        // Both fields are assigned only after createTrustManager succeeds, so a failing store
        // leaves the previous state in place.
        this.keyStore = trustedKeyStore;
        this.acceptedIssuers = acceptedIssuers.toArray(new X509Certificate[acceptedIssuers.size()]);

    }


    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        // Client chains are checked only against the system store. The user store and in-memory
        // certificates play no part.
        systemTrustManager.checkClientTrusted(chain, authType);
    }


    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        // The checks run in order: first the primary store, then the user store, then a direct key
        // store lookup below API 14, and last the in-memory certificates. The first failure is
        // rethrown only if every check fails.
        CertificateException caException = null;
        try
        {
            X509TrustManager trustManager = null;
            // When the flag is true, the system store is skipped.
            if (useSystemTrustStore)
            {
                // don't use the system store, use the custom store or an empty one
                Logger.log("org.dmfs.dav.DavX509TrustManager", "not using system trust store");
                if (customTrustManager == null)
                {
                    try
                    {
                        // An empty PKCS12 store loaded from a null stream trusts nothing, so only
                        // the later fallbacks can accept the chain. It is built again on every
                        // call.
                        KeyStore systemKeyStore = KeyStore.getInstance("pkcs12");
                        systemKeyStore.load(null, null);
                        trustManager = createTrustManager(systemKeyStore);
                    }
                    catch (Exception e)
                    {
                        // an empty key store could not be created
                        throw new CertificateException("can build custom trust store", e);
                    }
                }
                else
                {
                    trustManager = customTrustManager;
                }
            }
            else
            {
                // use the system store
                trustManager = systemTrustManager;
            }
            trustManager.checkServerTrusted(chain, authType);
            return;
        }
        catch (CertificateException ce)
        {
            // Save the exception so we can check later...
            caException = ce;
        }

        if (customTrustManager != null)
        {
            try
            {
                customTrustManager.checkServerTrusted(chain, authType);
                return;
            }
            catch (CertificateException e)
            {
                // ignored, the remaining checks follow
            }
        }

        // Below API 14, a chain certificate found in the user key store accepts the chain if every
        // certificate before it is signed by the next one.
        if (Build.VERSION.SDK_INT < 14)
        {
            for (int i = 0; i < chain.length; i++)
            {
                try
                {
                    if (isInKeyStore(chain[i]) && isChainLinked(chain, i))
                    {
                        return;
                    }
                }
                catch (KeyStoreException keyStoreException)
                {
                    // if this fails, the certificate is not in th KeyStore and we can ignore this exception
                }
            }
        }

        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // Only the leaf chain[0] is matched against addTrustedCertificate entries. An empty chain
        // throws here instead of rethrowing caException.
        X509Certificate certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(chain[0].getEncoded()));
        if (trustedCertificates.contains(certificate))
        {
            return;
        }

        // Finally, we don't know this certificate, re-throw the original exception.
        throw caException;
    }


    /**
     * Adds a validated certificate to the memory store. Used to validate self-signed certificates after user accepted the certificate.
     *
     * @param certificate The certificate to add.
     */
    public void addTrustedCertificate(X509Certificate certificate)
    {
        // Entries are held only in memory for the lifetime of this instance. Adding the same
        // certificate twice has no effect.
        trustedCertificates.add(certificate);
    }


    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return acceptedIssuers;
    }
}
