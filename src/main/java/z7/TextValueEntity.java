package z7;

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
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import logging.Logger;

import app.dav2.CertificateValidationException;
import app.dav2.CompatHostnameVerifier;
import app.dav2.CustomTrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TextValueEntity implements LayeredSocketFactory
{
	public final static CompatHostnameVerifier defaultVerifier = new CompatHostnameVerifier();

	private final CustomTrustManager trustManager;
	/**
	 * Allowed protocol versions, strongest first. The effective list is the intersection of this list and the protocols supported by the device.
	 */
	private final static String[] supportedProtocols = new String[] { "TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1" };

	/**
	 * The protocols allowed in legacy mode.
	 */
	private final static String[] fallbackProtocols = new String[] { "TLSv1", "SSLv3" };

	/**
	 * Preferred cipher suites. Those supported by the device are put at the top of the enabled list, in this order.
	 */
	private final static String[] strongCipherSuites = new String[] {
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
	 * The same as strong cipher but with added weak ones for a better compatibility, sorted strongest first. Used in legacy mode.
	 */
	private final static String[] extendedCipherSuites = new String[] {
		// strong / new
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
		// weak
		"TLS_ECDHE_RSA_WITH_RC4_128_SHA",
		"TLS_ECDHE_ECDSA_WITH_RC4_128_SHA",
		"TLS_ECDH_RSA_WITH_RC4_128_SHA",
		"TLS_ECDH_ECDSA_WITH_RC4_128_SHA",
		"SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
		"SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
		"SSL_RSA_WITH_RC4_128_SHA",
		"SSL_RSA_WITH_RC4_128_MD5",
	};

	/**
	 * Cipher suites that are never enabled in normal mode.
	 */
	private final static String[] insecureCipherSuites = new String[] {
		// completely insecure
		"SSL_RSA_WITH_DES_CBC_SHA",
		"SSL_DHE_RSA_WITH_DES_CBC_SHA",
		"SSL_DHE_DSS_WITH_DES_CBC_SHA",
		"SSL_RSA_EXPORT_WITH_RC4_40_MD5",
		"SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
		"SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
		"SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",
		// weak ciphers, allowed in legacy mode only
		"TLS_ECDHE_RSA_WITH_RC4_128_SHA",
		"TLS_ECDHE_ECDSA_WITH_RC4_128_SHA",
		"TLS_ECDH_RSA_WITH_RC4_128_SHA",
		"TLS_ECDH_ECDSA_WITH_RC4_128_SHA",
		"SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
		"SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
		"SSL_RSA_WITH_RC4_128_SHA",
		"SSL_RSA_WITH_RC4_128_MD5",

		"TLS_FALLBACK_SCSV",
	};

	/**
	 * Cipher suites that are never enabled in legacy mode.
	 */
	private final static String[] weakCipherSuites = new String[] {
		// insecure ciphers
		"SSL_RSA_WITH_DES_CBC_SHA",
		"SSL_DHE_RSA_WITH_DES_CBC_SHA",
		"SSL_DHE_DSS_WITH_DES_CBC_SHA",
		"SSL_RSA_EXPORT_WITH_RC4_40_MD5",
		"SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
		"SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
		"SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",
	};

	private SSLContext sslContext = null;
	private X509HostnameVerifier hostnameVerifier;
	private KeyManager[] keyManagers;

	private boolean legacyMode = false;

	/**
	 * The cached list of cipher suites, good as long as legacyMode stays the same.
	 */
	private String[] cachedCipherSuites;
	/**
	 * The cached list of protocols, good as long as legacyMode stays the same.
	 */
	private String[] cachedProtocols;


	/**
	 * Create the TLS ContextFactory using the default hostname verifier.
	 */
	public TextValueEntity(KeyStore keyStore, CustomTrustManager customTrustManager)
	{
		this(keyStore, customTrustManager, defaultVerifier);
	}


	/**
	 * Create the TLS ContextFactory.
	 *
	 * @param keyStore
	 *            A {@link KeyStore} used to load client certificates. May be null, in which case no client certificate will be sent.
	 * @param customTrustManager
	 *            the {@link CustomTrustManager} to use.
	 * @param hostVerifier
	 *            The {@link AbstractVerifier} to use to check host name validity.
	 */
	public TextValueEntity(KeyStore keyStore, CustomTrustManager customTrustManager, AbstractVerifier hostVerifier)
	{
		trustManager = customTrustManager;
		initKeyManagers(keyStore);
		hostnameVerifier = hostVerifier;
	}


	/**
	 * Create the TLS ContextFactory without client certificates, using the default hostname verifier.
	 */
	public TextValueEntity(CustomTrustManager customTrustManager)
	{
		this(null, customTrustManager);
	}


	private String[] selectCipherSuites(SSLSocket socket, boolean legacy)
	{
		if (cachedCipherSuites != null)
		{
			return cachedCipherSuites;
		}
		List<String> selectedCiphers = new ArrayList<String>(Arrays.asList(socket.getSupportedCipherSuites()));
		List<String> forbiddenCiphers = Arrays.asList(legacy ? weakCipherSuites : insecureCipherSuites);
		ArrayList<String> newCiphers = new ArrayList<String>(selectedCiphers.size());

		/* insert the stronger ciphers at the top of list if supported */
		Collections.addAll(newCiphers, (legacy ? extendedCipherSuites : strongCipherSuites));
		newCiphers.retainAll(selectedCiphers);

		/* add everything else that is not forbidden */
		selectedCiphers.removeAll(newCiphers);
		selectedCiphers.removeAll(forbiddenCiphers);
		newCiphers.addAll(selectedCiphers);

		cachedCipherSuites = newCiphers.toArray(new String[newCiphers.size()]);
		return cachedCipherSuites;
	}


	private String[] selectProtocols(SSLSocket socket, boolean legacy)
	{
		if (cachedProtocols != null)
		{
			return cachedProtocols;
		}
		ArrayList<String> supportedProtocols = new ArrayList<String>(Arrays.asList(socket.getSupportedProtocols()));
		ArrayList<String> allowedProtocols = new ArrayList<String>((legacy ? fallbackProtocols.length : TextValueEntity.supportedProtocols.length));
		Collections.addAll(allowedProtocols, legacy ? fallbackProtocols : TextValueEntity.supportedProtocols);
		allowedProtocols.retainAll(supportedProtocols);
		cachedProtocols = allowedProtocols.toArray(new String[allowedProtocols.size()]);
		return cachedProtocols;
	}


	/**
	 * Get and initialize the SSL context. Does nothing if the SSL context is already initialized.
	 *
	 * @return The SSL context.
	 * @throws SSLException
	 *             if the SSL context can't be created.
	 */
	private SSLContext getSslContext() throws SSLException
	{
		if (sslContext == null)
		{
			try
			{
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(keyManagers, new TrustManager[] { trustManager }, null);
				sslContext = context;
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new SSLException("can't create SSLContext", e);
			}
			catch (KeyManagementException e)
			{
				throw new SSLException("can't create SSLContext", e);
			}
		}
		return sslContext;
	}


	/**
	 * Verify the hostname if hostnameVerifier isn't null. If the hostname is invalid it raises an exception.
	 *
	 * @param hostname
	 *            The hostname to verify.
	 * @param socket
	 *            The SSL socket to use to verify the host.
	 * @throws IOException
	 */
	private void verifyHostname(String hostname, SSLSocket socket) throws IOException
	{
		if (hostnameVerifier == null)
		{
			/* nothing to verify / don't verify */
			return;
		}

		try
		{
			hostnameVerifier.verify(hostname, socket);
		}
		catch (CertificateValidationException e)
		{
			throw new CertificateValidationException("host name mismatch", hostname, (X509Certificate) socket.getSession().getPeerCertificates()[0], e.getCause());
		}
	}


	@Override
	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException
	{
		InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
		SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock : createSocket());

		if ((localAddress != null) || (localPort > 0))
		{
			/* bind to the local address if specified */
			if (localPort < 0)
			{
				localPort = 0;          // indicates "any" port
			}

			InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
			sslsock.bind(isa);
		}

		/* try to set the SNI host name by reflection, where the socket class supports it */
		try
		{
			SniHelper.applyHostname(host, sslsock);
		}
		catch (Exception e)
		{
			Logger.e("org.dmfs.dav.SSLSocketFactory", "can't set SNI host name", e);
		}

		sslsock.setEnabledCipherSuites(selectCipherSuites(sslsock, legacyMode));
		sslsock.setEnabledProtocols(selectProtocols(sslsock, legacyMode));

		/* set the timeouts and connect */
		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);
		try
		{
			sslsock.connect(remoteAddress, connTimeout);
			sslsock.setSoTimeout(soTimeout);

			verifyHostname(host, sslsock);
		}
		catch (IOException e)
		{
			if (sock == null)
			{
				try
				{
					sslsock.close();
				}
				catch (IOException closeException)
				{
					/* ignore */
				}
			}
			throw e;
		}
		return sslsock;
	}


	@Override
	public Socket createSocket() throws IOException
	{
		return getSslContext().getSocketFactory().createSocket();
	}


	@Override
	public Socket createSocket(Socket sock, String host, int port, boolean autoClose) throws IOException
	{
		SSLSocket sslsock = (SSLSocket) getSslContext().getSocketFactory().createSocket(sock, host, port, autoClose);

		/* try to set the SNI host name by reflection, where the socket class supports it */
		try
		{
			SniHelper.applyHostname(host, sslsock);
		}
		catch (Exception e)
		{
			Logger.e("org.dmfs.dav.SSLSocketFactory", "can't set SNI host name", e);
		}

		/* select the ciphers and protocols */
		sslsock.setEnabledCipherSuites(selectCipherSuites(sslsock, legacyMode));
		sslsock.setEnabledProtocols(selectProtocols(sslsock, legacyMode));

		if (hostnameVerifier != null)
		{
			/* the Socket must be connected in order to verify it */
			sslsock.startHandshake();
			verifyHostname(host, sslsock);
		}
		return sslsock;
	}


	public CustomTrustManager getTrustManager()
	{
		return trustManager;
	}


	public void setLegacyMode(boolean legacyMode)
	{
		this.legacyMode = legacyMode;
		cachedCipherSuites = null;
		cachedProtocols = null;
	}


	@Override
	public boolean equals(Object o)
	{
		return (o != null) && o.getClass().equals(TextValueEntity.class);
	}


	public void setHostnameVerifier(X509HostnameVerifier hostnameVerifier)
	{
		this.hostnameVerifier = hostnameVerifier;
	}


	public void initKeyManagers(KeyStore keyStore)
	{
		KeyManager[] managers = null;
		if (keyStore != null)
		{
			try
			{
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keyStore, null);
				managers = kmf.getKeyManagers();
			}
			catch (UnrecoverableKeyException e)
			{
				Logger.e("org.dmfs.dav.SSLSocketFactory", "can't setup key manager", e);
			}
			catch (NoSuchAlgorithmException e)
			{
				Logger.e("org.dmfs.dav.SSLSocketFactory", "can't setup key manager", e);
			}
			catch (KeyStoreException e)
			{
				Logger.e("org.dmfs.dav.SSLSocketFactory", "can't setup key manager", e);
			}
		}
		keyManagers = managers;
	}


	/**
	 * Turn strict server certificate checking on or off.
	 *
	 * @param enabled
	 *            <code>true</code> to enable strict checking, or <code>false</code> to disable it.
	 */
	public void setStrictChecking(boolean enabled)
	{
		trustManager.setUseSystemTrustStore(enabled);
	}


	@Override
	public int hashCode()
	{
		return TextValueEntity.class.hashCode();
	}


	/**
	 * Passes a trust store with trusted certificates to the trust manager.
	 *
	 * @param keyStore
	 *            The {@link KeyStore} to load.
	 *
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	public void loadTrustStore(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException
	{
		trustManager.setKeyStore(keyStore);
	}


	@Override
	public boolean isSecure(Socket socket)
	{
		return true;
	}

	/**
	 * Helper to set the SNI host name if possible.
	 *
	 */
	private static class SniHelper
	{

		private final static AtomicReference<SniHelper> cachedHelper = new AtomicReference<SniHelper>();

		private final WeakReference<Class<?>> cachedClass;
		private final WeakReference<Method> cachedMethod;


		private SniHelper(Class<?> clazz, Method method)
		{
			cachedClass = new WeakReference<Class<?>>(clazz);
			cachedMethod = method == null ? null : new WeakReference<Method>(method);
		}


		private static Method lookupSetHostname(Class<?> clazz)
		{
			Method method = null;
			try
			{
				method = clazz.getMethod("setHostname", String.class);
			}
			catch (SecurityException e)
			{
				logLookupFailure(e);
			}
			catch (NoSuchMethodException e)
			{
				logLookupFailure(e);
			}
			cachedHelper.set(new SniHelper(clazz, method));
			return method;
		}


		private static void logLookupFailure(Exception e)
		{
			/* lookup failures are ignored */
		}


		/**
		 * Return the method to set the Host name.
		 *
		 * @param clazz
		 *            The class for which the method is needed.
		 * @return The method or <code>null</code> if not found.
		 */
		private Method getMethodFor(Class<?> clazz)
		{
			boolean cacheOutDated = cachedClass.get() != clazz;
			if (cacheOutDated)
			{
				/* clazz expired, look it up again */
				return lookupSetHostname(clazz);
			}
			else if (cachedMethod == null)
			{
				/* clazz still there, but no method has been found */
				return null;
			}

			Method method = cachedMethod.get();
			if (method == null)
			{
				/* cached method expired, look it up again */
				return lookupSetHostname(clazz);
			}
			else
			{
				/* clazz and method were still there */
				return method;
			}
		}


		public static void applyHostname(String hostName, SSLSocket socket)
		{
			Class<? extends SSLSocket> sslClass = socket.getClass();

			SniHelper nameApplicator = cachedHelper.get();
			Method method = null;
			if (nameApplicator == null)
			{
				/* never looked up before, so look it up now */
				method = lookupSetHostname(sslClass);
			}
			else
			{
				/* try the cached method first */
				method = nameApplicator.getMethodFor(sslClass);
			}

			if (method != null)
			{
				try
				{
					method.invoke(socket, hostName);
				}
				catch (IllegalArgumentException e)
				{
					logInvokeFailure(e);
				}
				catch (IllegalAccessException e)
				{
					logInvokeFailure(e);
				}
				catch (InvocationTargetException e)
				{
					logInvokeFailure(e);
				}
			}
		}


		private static void logInvokeFailure(Exception e)
		{
			/* invocation failures are ignored */
		}
	}
}
