/*
 * Creates TLS client sockets for Apache HttpClient's layered socket factory interface, either by
 * connecting a fresh socket or by layering TLS over an existing one. Both paths get the lazily
 * built SSLContext, try to set SNI through reflection, enable cipher suites and protocols chosen
 * by orderSuites from the normal or fallback lists, start the handshake and then run the optional
 * hostname verifier. A failed handshake may be swapped for the exception the key error mapper
 * finds for that socket. The context and the four chosen lists are built once per factory and then
 * reused, so key managers must be set before the first socket is made.
 */
package app.tls;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import lombok.SneakyThrows;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TlsSocketFactory implements LayeredSocketFactory {
    /**
     * Shared verifier used by the two shorter constructors.
     */
    public static final DefaultHostnameVerifier DEFAULT_VERIFIER = new DefaultHostnameVerifier();

    /**
     * Listed order becomes the enabled order; orderSuites appends any other supported protocol
     * except SSLv3 after these.
     */
    private static final String[] PREFERRED_PROTOCOLS = { "TLSv1.2", "TLSv1.1", "TLSv1" };
    /**
     * Only moves TLSv1 to the front: with TLSv1 through TLSv1.2 and SSLv3 supported, the fallback
     * result is TLSv1, TLSv1.1, TLSv1.2.
     */
    private static final String[] FALLBACK_PROTOCOLS = { "TLSv1" };

    private static String[] PREFERRED_CIPHERS = {
        "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
        "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
        "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
        "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
        "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA",
        "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA",
        "TLS_RSA_WITH_AES_256_CBC_SHA",

        "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
        "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
        "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA",
        "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA",
        "SSL_RSA_WITH_3DES_EDE_CBC_SHA",

        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
        "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
        "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
        "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
        "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA",
        "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
        "TLS_RSA_WITH_AES_128_CBC_SHA",
    };

    /**
     * Same as PREFERRED_CIPHERS plus the two SSL_DHE 3DES suites, which EXCLUDED_CIPHERS removes
     * but ALT_EXCLUDED_CIPHERS keeps.
     */
    private static String[] ALT_PREFERRED_CIPHERS = {
        "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
        "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
        "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
        "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
        "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA",
        "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA",
        "TLS_RSA_WITH_AES_256_CBC_SHA",

        "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
        "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
        "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA",
        "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA",
        "SSL_RSA_WITH_3DES_EDE_CBC_SHA",

        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
        "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
        "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
        "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
        "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA",
        "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
        "TLS_RSA_WITH_AES_128_CBC_SHA",

        "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
        "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
    };

    private static String[] EXCLUDED_CIPHERS = {
        "SSL_RSA_WITH_DES_CBC_SHA",
        "SSL_DHE_RSA_WITH_DES_CBC_SHA",
        "SSL_DHE_DSS_WITH_DES_CBC_SHA",
        "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
        "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
        "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
        "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",

        "TLS_ECDHE_RSA_WITH_RC4_128_SHA",
        "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA",
        "TLS_ECDH_RSA_WITH_RC4_128_SHA",
        "TLS_ECDH_ECDSA_WITH_RC4_128_SHA",
        "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
        "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
        "SSL_RSA_WITH_RC4_128_SHA",
        "SSL_RSA_WITH_RC4_128_MD5",
    };

    private static String[] ALT_EXCLUDED_CIPHERS = {
        "SSL_RSA_WITH_DES_CBC_SHA",
        "SSL_DHE_RSA_WITH_DES_CBC_SHA",
        "SSL_DHE_DSS_WITH_DES_CBC_SHA",
        "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
        "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
        "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
        "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",

        "TLS_ECDHE_RSA_WITH_RC4_128_SHA",
        "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA",
        "TLS_ECDH_RSA_WITH_RC4_128_SHA",
        "TLS_ECDH_ECDSA_WITH_RC4_128_SHA",
        "SSL_RSA_WITH_RC4_128_SHA",
        "SSL_RSA_WITH_RC4_128_MD5",
    };

    /**
     * Set only when initKeyManagers builds key managers; while null, handshake errors pass through
     * unchanged.
     */
    private HandshakeErrorMapper keyErrorMapper;
    /**
     * Read once by getSslContext, so replacing it after the first socket has no effect on the
     * context.
     */
    private KeyManager[] keyManagers;
    /**
     * Filled from the first socket's supported list and reused for all later sockets, whatever
     * they support.
     */
    private String[] cachedProtocols;
    private String[] cachedCiphers;
    private String[] cachedFallbackProtocols;
    private String[] cachedFallbackCiphers;
    /**
     * Built lazily under the lock in getSslContext.
     */
    private SSLContext sslContext = null;
    /**
     * Picks which cached protocol and cipher lists the next socket gets.
     */
    private boolean useFallback = false;
    private final CertificateTrustManager trustManager;
    private X509HostnameVerifier hostnameVerifier;

    public TlsSocketFactory() {
        this(null, new CertificateTrustManager(null),
                DEFAULT_VERIFIER);
    }

    public TlsSocketFactory(KeyStore keyStore, KeyStore trustStore) {
        this(keyStore, new CertificateTrustManager(trustStore),
                DEFAULT_VERIFIER);
    }

    /**
     * The trust manager object is kept so certificates added later reach the same instance the
     * context is built with.
     */
    public TlsSocketFactory(final KeyStore keyStore,
                            final CertificateTrustManager trustCertificateManager,
                            AbstractVerifier hostnameVerifier) {
        this.trustManager = trustCertificateManager;
        initKeyManagers(keyStore);
        this.hostnameVerifier = hostnameVerifier;
    }

    /**
     * Cached per flag, so each list is computed at most once per factory unless two threads race
     * on the unsynchronized null check, in which case both compute the same result.
     */
    private String[] selectCipherSuites(final SSLSocket sslSocket,
                                        boolean fallback) {
        if (fallback) {
            if (cachedFallbackCiphers != null) {
                return cachedFallbackCiphers;
            }

            return cachedFallbackCiphers =
                    orderSuites(sslSocket.getSupportedCipherSuites(),
                            ALT_PREFERRED_CIPHERS, ALT_EXCLUDED_CIPHERS);
        } else {
            if (cachedCiphers != null) {
                return cachedCiphers;
            }

            return cachedCiphers =
                    orderSuites(sslSocket.getSupportedCipherSuites(),
                            PREFERRED_CIPHERS, EXCLUDED_CIPHERS);
        }
    }

    /**
     * Gives supported entries in preferred order first, then the remaining supported ones in their
     * own order, minus the excluded ones and any containing _anon_ or _NULL_.
     */
    private static String[] orderSuites(String[] supported,
                                        String[] preferred,
                                        String[] excluded) {
        List<String> enabled = new ArrayList<String>(
                Arrays.asList(supported));

        // put preferred enabled suites first
        List<String> ordered =
                new ArrayList<String>(enabled.size());

        // Starts from the preferred list so retainAll keeps its order and drops entries the socket
        // does not support.
        Collections.addAll(ordered, preferred);
        ordered.retainAll(enabled);

        // Removes the already placed entries so they are not added twice in the loop below.
        enabled.removeAll(ordered);

        if (excluded != null) {
            enabled.removeAll(Arrays.asList(excluded));
        }

        // add remaining suites, except unauthenticated or unencrypted ones
        for (String suite : enabled) {
            if (!suite.contains("_anon_") && !suite.contains("_NULL_")) {
                ordered.add(suite);
            }
        }

        return ordered.toArray(new String[ordered.size()]);
    }

    /**
     * Reuses orderSuites on protocol names; SSLv3 is always excluded, and the exclusion check runs
     * before the _anon_/_NULL_ filter, which no protocol name matches.
     */
    private String[] selectProtocols(final SSLSocket socket,
                                     boolean useFallback) {
        if (useFallback) {
            if (cachedFallbackProtocols != null) {
                return cachedFallbackProtocols;
            }

            return cachedFallbackProtocols =
                    orderSuites(socket.getSupportedProtocols(),
                            FALLBACK_PROTOCOLS, new String[] { "SSLv3" });
        } else {
            if (cachedProtocols != null) {
                return cachedProtocols;
            }

            return cachedProtocols =
                    orderSuites(socket.getSupportedProtocols(),
                            PREFERRED_PROTOCOLS, new String[] { "SSLv3" });
        }
    }

    /**
     * Synchronized so concurrent first calls create one context; a null key manager array lets
     * SSLContext.init use its default key material.
     */
    private synchronized SSLContext getSslContext()
            throws SSLException {
        if (this.sslContext == null) {
            try {
                this.sslContext = SSLContext.getInstance("TLS");
                this.sslContext.init(this.keyManagers,
                        new TrustManager[]{this.trustManager}, null);
            } catch (final NoSuchAlgorithmException e) {
                throw new SSLException("can't create SSLContext", e);
            } catch (final KeyManagementException e) {
                throw new SSLException("can't create SSLContext", e);
            }
        }
        return this.sslContext;
    }

    /**
     * Runs after the handshake because the verifier reads the peer certificate from the socket's
     * session.
     */
    private void verifyHostname(String host,
                                SSLSocket socket)
            throws IOException {
        if (hostnameVerifier == null) {
            return;
        }

        try {
            hostnameVerifier.verify(host, socket);
        } catch (HostnameMismatchException mismatch) {
            // Rebuilds the mismatch with the host and the first peer certificate, keeping the
            // original exception's cause.
            throw new HostnameMismatchException(
                    "host name mismatch",
                    host,
                    (X509Certificate) socket.getSession()
                            .getPeerCertificates()[0],
                    mismatch.getCause());
        }
    }

    /**
     * SneakyThrows lets checked exceptions from socket creation, binding and the handshake leave
     * without wrapping.
     */
    @Override
    @SneakyThrows
    public Socket connectSocket(Socket socket,
                                String host,
                                int port,
                                InetAddress localAddress,
                                int localPort,
                                HttpParams http_params) {
        final InetSocketAddress remoteAddress = new InetSocketAddress(host, port);

        // create and connect SSL socket, but don't do hostname/certificate verification yet
        SSLSocket sslSock = socket != null ? (SSLSocket) socket : (SSLSocket)createSocket();

        // Binds only when a local address or a positive port is given; for example address set and
        // port -1 binds to that address on port 0, letting the system choose.
        if ((localAddress != null) || (localPort > 0)) {
            // we need to bind explicitly
            if (localPort < 0) {
                localPort = 0; // indicates "any"
            }

            InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
            sslSock.bind(isa);
        }

        try {
            // Done before the handshake so the server name goes into the ClientHello.
            SocketHostnameSetter.SETTER.setHostname(sslSock, host);
        } catch (Exception any) {
            // SNI is optional; continue without it
        }

        // Suites and protocols must be enabled before startHandshake, or the socket's defaults
        // would be offered.
        sslSock.setEnabledCipherSuites(selectCipherSuites(sslSock, useFallback));
        sslSock.setEnabledProtocols(selectProtocols(sslSock, useFallback));

        // Both values come from the HttpParams, and the connect timeout applies only to connect.
        final int connTimeout = HttpConnectionParams.getConnectionTimeout(http_params);
        final int soTimeout = HttpConnectionParams.getSoTimeout(http_params);

        try {
            try {
                sslSock.connect(remoteAddress, connTimeout);
                // The read timeout is set before the handshake so a silent server cannot block the
                // handshake forever.
                sslSock.setSoTimeout(soTimeout);
                sslSock.startHandshake();
            } catch (SSLException sslException) {
                throw handshakeFailure(sslSock, sslException);
            }

            verifyHostname(host, sslSock);
        } catch (IOException | RuntimeException failure) {
            // Only a socket created here is closed; a caller's socket is left for the caller to
            // close.
            if (socket == null) {
                try {
                    sslSock.close();
                } catch (IOException ignored) {
                }
            }
            throw failure;
        }

        // verifyHostName() didn't blowup - good!
        return sslSock;
    }


    /**
     * The key error mapper's reading of a failed handshake on the given socket, or the exception itself.
     */
    private SSLException handshakeFailure(SSLSocket socket, SSLException sslException) {
        if (keyErrorMapper != null) {
            // The mapper inspects the socket; null means it has no more specific reason and the
            // original exception is returned.
            SSLException failure = keyErrorMapper.findFailure(socket);
            if (failure != null) {
                // Attaches the handshake exception as the cause so both the mapped reason and the
                // original failure stay visible.
                return (HandshakeFailureException) failure.initCause(sslException);
            }
        }
        return sslException;
    }

    @Override
    public Socket createSocket()
            throws IOException {
        return getSslContext().getSocketFactory().createSocket();
    }

    /**
     * Layers TLS over an already connected socket, so there is no bind or timeout handling here;
     * autoClose decides whether closing the TLS socket closes s.
     */
    @Override
    @SneakyThrows
    public Socket createSocket(Socket s,
                               String host,
                               int port,
                               boolean autoClose) {
        SSLSocket sslHandshakeFailure = (SSLSocket)getSslContext()
                .getSocketFactory().createSocket(s, host, port, autoClose);

        try {
            SocketHostnameSetter.SETTER.setHostname(sslHandshakeFailure, host);
        } catch (Exception any) {
            // SNI is optional; continue without it
        }

        sslHandshakeFailure.setEnabledCipherSuites(selectCipherSuites(sslHandshakeFailure, useFallback));
        sslHandshakeFailure.setEnabledProtocols(selectProtocols(sslHandshakeFailure, useFallback));

        try {
            // The handshake runs before returning so hostname checks below can see the session.
            sslHandshakeFailure.startHandshake();
        } catch (SSLException sslException) {
            throw handshakeFailure(sslHandshakeFailure, sslException);
        }

        if (hostnameVerifier != null) {
            verifyHostname(host, sslHandshakeFailure);
        }

        return sslHandshakeFailure;
    }

    public void setHostnameVerifier(X509HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }

    /**
     * Every instance equals every other one, matching the constant hashCode below.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass().equals(TlsSocketFactory.class);
    }

    /**
     * Public, but only effective before the first socket, since getSslContext reads keyManagers
     * once.
     */
    public void initKeyManagers(KeyStore keyStore) {
        KeyManager[] kManagers = null;

        if (keyStore != null) {
            try {
                KeyManagerFactory keyManagerFactory =
                        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

                // A null password is passed, so keys in the store must be recoverable without one
                // or init throws and no key managers are set.
                keyManagerFactory.init(keyStore, null);
                kManagers = keyManagerFactory.getKeyManagers();
                // The mapper is built only after key managers exist, so it stays null when there
                // is no key store.
                keyErrorMapper = new HandshakeErrorMapper(kManagers).map(kManagers);
            } catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException ignored) {
                // Could not create key managers; continue without them
            }
        }

        // On any caught failure this stores null, and the context then falls back to default key
        // material.
        keyManagers = kManagers;
    }

    /**
     * Affects only sockets created after the call; already open sockets keep their lists.
     */
    public void setFallbackEnabled(boolean enabled) {
        useFallback = enabled;
    }

    public void addTrustedCertificate(X509Certificate certificate) {
        trustManager.addCertificate(certificate);
    }

    @Override
    public int hashCode() {
        return TlsSocketFactory.class.hashCode();
    }

    /**
     * Always true, since every socket this factory returns uses TLS.
     */
    @Override
    public boolean isSecure(Socket socket) {
        return true;
    }

    /**
     * A single-element enum gives one shared, lazily used holder for the reflection cache.
     */
    private enum SocketHostnameSetter {
        SETTER;

        /**
         * Weak references so the cache does not keep a socket class or its Method from being
         * unloaded.
         */
        private WeakReference<Method> methodCache;
        private WeakReference<Class<?>> classCache;

        private Method findSetHostnameMethod(SSLSocket socket) {
            Method setHostname = null;

            synchronized (this) {
                Class<?> classType = socket.getClass();

                if (methodCache != null) {
                    setHostname = methodCache.get();
                }

                // Looks up again when the socket class changes, nothing is cached yet, or the
                // cached Method was cleared.
                if (classCache == null || classCache.get() != classType || setHostname == null) {
                    classCache = new WeakReference<Class<?>>(classType);

                    try {
                        // The lookup tries setHostname first and then setHost, each taking one
                        // String.
                        setHostname = classType.getMethod("setHostname", String.class);
                        methodCache = new WeakReference<Method>(setHostname);
                    } catch (SecurityException error) {
                        // A failed lookup stores null, so the next call with the same class tries
                        // again.
                        methodCache = null;
                    } catch (NoSuchMethodException error) {
                        try {
                            setHostname = classType.getMethod("setHost", String.class);
                            methodCache = new WeakReference<Method>(setHostname);
                        } catch (SecurityException error2) {
                            methodCache = null;
                        } catch (NoSuchMethodException error2) {
                            methodCache = null;
                        }
                    }
                }
            }

            return setHostname;
        }

        /**
         * Any reflection failure is swallowed, so the caller goes on without SNI.
         */
        public void setHostname(SSLSocket socket, String hostname) {
            Method setHostname = findSetHostnameMethod(socket);

            if (setHostname != null) {
                try {
                    setHostname.invoke(socket, hostname);
                } catch (IllegalAccessException ignored) {
                } catch (IllegalArgumentException ignored) {
                } catch (InvocationTargetException ignored) {
                }
            }
        }
    }
}
