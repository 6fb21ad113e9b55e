package app.tls;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import app.dav2.CustomTrustManager;


/**
 * The trust manager of a {@link TlsSocketFactory}: the system trust store, the certificates of a key store and single trusted (pinned)
 * certificates, checked by a {@link CustomTrustManager}. Checking can be switched off for debugging.
 */
public class CertificateTrustManager implements X509TrustManager
{
	private final CustomTrustManager delegate;
	private boolean acceptAll = false;


	/**
	 * @param trustStore
	 *         A key store of trusted certificates or <code>null</code> for the system trust store only.
	 */
	public CertificateTrustManager(KeyStore trustStore)
	{
		this(create(trustStore), true);
	}


	private CertificateTrustManager(CustomTrustManager delegate, boolean unused)
	{
		this.delegate = delegate;
	}


	/**
	 * @return A {@link CertificateTrustManager} that checks through the given {@link CustomTrustManager}.
	 */
	public static CertificateTrustManager of(CustomTrustManager delegate)
	{
		return new CertificateTrustManager(delegate, true);
	}


	private static CustomTrustManager create(KeyStore trustStore)
	{
		try
		{
			return new CustomTrustManager(trustStore);
		}
		catch (KeyStoreException e)
		{
			throw new IllegalStateException("can't load trust store", e);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException("can't load trust store", e);
		}
	}


	public CustomTrustManager getDelegate()
	{
		return delegate;
	}


	public void addCertificate(X509Certificate certificate)
	{
		delegate.addTrustedCertificate(certificate);
	}


	public void setKeyStore(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException
	{
		delegate.setKeyStore(keyStore);
	}


	/**
	 * Accept any server certificate without checking. For debugging only.
	 */
	public void setAcceptAll(boolean acceptAll)
	{
		this.acceptAll = acceptAll;
	}


	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		delegate.checkClientTrusted(chain, authType);
	}


	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		if (!acceptAll)
		{
			delegate.checkServerTrusted(chain, authType);
		}
	}


	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return delegate.getAcceptedIssuers();
	}
}
