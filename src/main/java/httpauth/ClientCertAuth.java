/*
 * Configures an Apache HttpClient for client-certificate authentication. It always sets
 * username/password credentials built from the token's certificate alias and password. When both a
 * private key and a certificate chain were supplied, it also builds an in-memory PKCS#12 key store
 * holding them and hands that store to the TLS socket factory of the client's https scheme. If
 * building or installing the store throws one of the caught exceptions, the error is logged and
 * configure returns normally with only the credentials set.
 */
package httpauth;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.dmfs.android.authenticator.secrets.ClientCertAuthToken;

import logging.Logger;
import app.dav2.TlsSocketFactory;

public class ClientCertAuth implements HttpClientAuthenticator
{
	/**
	 * Shared by every instance and returned by getAuthSchemeFactory; configure does not register
	 * it with the client.
	 */
	private final static AuthSchemeFactory factory = new BasicSchemeFactory();
	private final ClientCertAuthToken token;
	private final String alias;
	private final PrivateKey privateKey;
	private final Certificate[] certificateChain;


	public ClientCertAuth(ClientCertAuthToken token, String alias, PrivateKey privateKey, Certificate[] certificateChain)
	{
		this.token = token;
		this.alias = alias;
		this.privateKey = privateKey;
		this.certificateChain = certificateChain;
	}


	@Override
	public AuthSchemeFactory getAuthSchemeFactory()
	{
		return factory;
	}


	@Override
	public void configure(AbstractHttpClient client)
	{
		CredentialsProvider credProvider = new BasicCredentialsProvider();
		// Any host, port and realm, so these credentials answer every authentication challenge the
		// client receives.
		credProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM),
			new UsernamePasswordCredentials(token.getCertificateAlias(), token.getCertificatePassword()));

		client.setCredentialsProvider(credProvider);

		KeyStore jksKeyStore = null;
		// A PrivateKeyEntry needs both parts, so if either is null the client gets credentials but
		// no key store.
		if (privateKey != null && certificateChain != null)
		{
			try
			{
				jksKeyStore = KeyStore.getInstance("pkcs12");
				// Loading from a null stream initializes an empty store; setEntry on an unloaded
				// KeyStore throws KeyStoreException.
				jksKeyStore.load(null, null);

				KeyStore.PrivateKeyEntry keyEntry = new KeyStore.PrivateKeyEntry(privateKey, certificateChain);
				// The key entry is stored under the given alias with a null password.
				KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(null);
				jksKeyStore.setEntry(alias, keyEntry, protParam);
				SchemeRegistry schemeRegistry = client.getConnectionManager().getSchemeRegistry();
				SocketFactory socketFactory = schemeRegistry.getScheme("https").getSocketFactory();

				// reuse the registered TLS socket factory if possible, otherwise register a new one
				if (socketFactory instanceof TlsSocketFactory)
				{
					((TlsSocketFactory) socketFactory).initKeyManagers(jksKeyStore);
				}
				else
				{
					// Registering a scheme under the same name replaces the previous https scheme,
					// here bound to port 443.
					TlsSocketFactory tlsfactory = new TlsSocketFactory(jksKeyStore, null);
					schemeRegistry.register(new Scheme("https", tlsfactory, 443));
				}
			}
			catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e)
			{
				// The client keeps the credentials set above even when this branch fails.
				Logger.e("ClientCertHttpClientAuthenticationHandler", "could not initialize keystore", e);
			}
		}
	}

}
