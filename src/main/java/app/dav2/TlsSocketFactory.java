package app.dav2;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import app.tls.CertificateTrustManager;
import app.tls.DefaultHostnameVerifier;


/**
 * The https socket factory of the DAV clients: {@link app.tls.TlsSocketFactory} with the trust manager of the client, so certificates
 * added to the client are trusted by its connections, and the switches the clients use (legacy protocols, key store, strict checking).
 */
public class TlsSocketFactory extends app.tls.TlsSocketFactory
{
	public static final DefaultHostnameVerifier defaultVerifier = DEFAULT_VERIFIER;

	private final CertificateTrustManager certificateTrustManager;


	public TlsSocketFactory(CustomTrustManager trustManager)
	{
		this(CertificateTrustManager.of(trustManager));
	}


	/**
	 * @param keyStore
	 *         The client keys or <code>null</code>.
	 * @param trustStore
	 *         Trusted certificates in addition to the system's or <code>null</code>.
	 */
	public TlsSocketFactory(KeyStore keyStore, KeyStore trustStore)
	{
		this(new CertificateTrustManager(trustStore));
		initKeyManagers(keyStore);
	}


	private TlsSocketFactory(CertificateTrustManager trustManager)
	{
		super(null, trustManager, DEFAULT_VERIFIER);
		this.certificateTrustManager = trustManager;
	}


	/**
	 * Fall back to older protocol versions and cipher suites, for servers that fail the handshake otherwise.
	 */
	public void setLegacyMode(boolean legacyMode)
	{
		setFallbackEnabled(legacyMode);
	}


	/**
	 * Use the given {@link KeyStore} for client keys and as store of trusted certificates.
	 */
	public void setKeyStore(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException
	{
		certificateTrustManager.setKeyStore(keyStore);
		initKeyManagers(keyStore);
	}


	/**
	 * @param strict
	 *         <code>false</code> to accept any server certificate without checking (debugging only).
	 */
	public void setStrictChecking(boolean strict)
	{
		certificateTrustManager.setAcceptAll(!strict);
	}


	public CustomTrustManager getTrustManager()
	{
		return certificateTrustManager.getDelegate();
	}


	@Override
	public boolean isSecure(Socket socket)
	{
		return true;
	}


	@Override
	public boolean equals(Object o)
	{
		return o == this;
	}


	@Override
	public int hashCode()
	{
		return System.identityHashCode(this);
	}
}
