package app.dav2;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.NoSuchAlgorithmException;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import logging.Logger;
import util.CertificateUtils;


/**
 * The app's store of server certificates the user has chosen to trust. It's a {@link KeyStore} in the app's files folder; {@link #trustManager}
 * trusts the system's certificates and those of the store.
 */
public class CertificateTrustManager
{
	private static final String TAG = "CertificateTrustManager";
	private static final String FILE_NAME = "trusted_certificates.keystore";
	private static final char[] PASSWORD = new char[0];

	/**
	 * The store of trusted certificates.
	 */
	public final KeyStore keyStore;

	/**
	 * The same store as {@link #keyStore}.
	 */
	public final KeyStore trustStore;

	/**
	 * Trusts the system's certificates and those of {@link #keyStore}.
	 */
	public final X509TrustManager trustManager;

	private final File file;


	public CertificateTrustManager(Context context) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		this.file = new File(context.getFilesDir(), FILE_NAME);
		this.keyStore = load(file);
		this.trustStore = keyStore;
		X509TrustManager manager = null;
		try
		{
			manager = new CustomTrustManager(keyStore);
		}
		catch (GeneralSecurityException e)
		{
			Logger.e(TAG, "can't create trust manager", e);
		}
		this.trustManager = manager;
	}


	private static KeyStore load(File file) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		if (file.exists())
		{
			InputStream in = new FileInputStream(file);
			try
			{
				store.load(in, PASSWORD);
			}
			finally
			{
				in.close();
			}
		}
		else
		{
			store.load(null, PASSWORD);
		}
		return store;
	}


	/**
	 * Trust the given certificate. Call {@link #save()} to keep it.
	 *
	 * @return This instance.
	 */
	public CertificateTrustManager addCertificate(X509Certificate certificate) throws KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		keyStore.setCertificateEntry(CertificateUtils.toHex("", CertificateUtils.digest("SHA1", certificate.getEncoded())), certificate);
		if (trustManager instanceof CustomTrustManager)
		{
			((CustomTrustManager) trustManager).addTrustedCertificate(certificate);
		}
		return this;
	}


	/**
	 * Write the store to the app's files folder.
	 */
	public void save() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		OutputStream out = new FileOutputStream(file);
		try
		{
			keyStore.store(out, PASSWORD);
		}
		finally
		{
			out.close();
		}
	}
}
