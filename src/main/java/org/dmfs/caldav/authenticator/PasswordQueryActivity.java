/*
 * Checks a password typed for an existing account by building a CalDAV client, or a webcal feed
 * client, from the account's stored settings and probing the server. The result is an int status
 * code for the PasswordQuery base class. An unknown server certificate gives code 5, and
 * onUnhandledResult then offers a dialog that pins the certificate and reruns verification. The
 * fields carry state between verifyPassword, the dialog, storePassword and abortVerification, so
 * verifyPassword must run first. storePassword saves the new secret together with any pinned
 * certificate.
 */
package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.taltevel.smoothsetup.model.BasicAccount;

import accounts.AccountServiceException;

import accountinfo.AccountInfo;

import caldav.res.StringRes;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;
import javax.security.auth.x500.X500Principal;

import auth.AuthMethodProvider;
import auth.AuthTokenException;
import auth.SecretStore;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.secrets.ClientCertSecret;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.draterix.authenticator.PasswordQuery;
import org.dmfs.webcal.WebCalFeed;

import remote.AccountService;

import iterators.FilteredIterator;
import iterators.Predicates;

import util.CertificateUtils;

import ipc.BinderConverter;

import binding.ServiceBinder;

import httpauth.HttpClientAuthenticator;

import remote.SyncServiceException;

import app.dav2.CertificateHandler;
import app.dav2.CertificateTrustManager;
import app.dav2.CalDavClient;
import app.dav2.TlsSocketFactory;

import errors.AuthFailureException;
import errors.ProcessingException;

import settings.ProxySettings;

/**
 * @see org.dmfs.draterix.authenticator.PasswordQuery
 */
public class PasswordQueryActivity extends PasswordQuery
{
	/**
	 * Null until verifyPassword builds a client; kept so abortVerification can reset a probe that
	 * is still running.
	 */
	private CalDavClient davClient = null;

	/**
	 * Set in verifyPassword and read later by its catch blocks and by the certificate dialog,
	 * which takes the host from it.
	 */
	private String serverUrl;

	/**
	 * The server's leaf certificate, captured when path validation fails; the dialog shows it to
	 * the user for result 5.
	 */
	private X509Certificate serverCertificate;
	/**
	 * Either accepted by the user in the dialog or decoded from the CERT user data; it is added to
	 * the client and persisted by storePassword.
	 */
	private X509Certificate pinnedCertificate;

	/**
	 * Boolean true if hostname verification may be skipped.
	 * If setting a self signed certificate or when the CN
	 * of a certificate mismatches the name of the server
	 * true may be passed
	 */
	private boolean skipHostnameVerification = false;


	/**
	 * See {@link org.dmfs.draterix.authenticator.PasswordQuery#verifyPassword(android.accounts.Account, String)}
	 */
	@Override
	protected int verifyPassword(Account account, String password)
	{
		try
		{
			AccountManager am = getAccountManager();
			// Binds to the account service in this app's own package and waits up to 100000 ms; a
			// timeout ends up as result 3 through the last catch.
			AccountService accountService = new ServiceBinder<>(this,
					new Intent("com.taltevel.action.ACCOUNT_SERVICE").setPackage(getPackageName()),
					new BinderConverter<AccountService>()
					{
						@Override
						public AccountService fromBinder(IBinder service)
						{
							return AccountService.Stub.asInterface(service);
						}
					}).awaitResult(100000L);
			BasicAccount ba = accountService.account(account);
			AccountInfo info;
			try {
				// Takes the first server whose name is "draterix"; if there is none,
				// NoSuchElementException gives 3.
				info = new FilteredIterator<>(ba.provider().servers(), new Predicates.Predicate<AccountInfo>()
				{
					@Override
					public boolean accept(AccountInfo t)
					{
						return "draterix".equals(t.name());
					}
				}).next();
			} catch (NoSuchElementException | AccountServiceException e)
			{
				return 3;
			}
			serverUrl = info.uri().toASCIIString();
			String certSpec = am.getUserData(account, "CERT");
			String authTokenType = am.getUserData(account, "authtoken_type");
			// Boolean.parseBoolean(null) is false, so a missing flag keeps hostname verification
			// on.
			skipHostnameVerification = Boolean.parseBoolean(am.getUserData(account, "no_hostname_verification"));
			String customUserAgent = am.getUserData(account, "fake_user_agent");
			boolean hasPreemtiveAuth = Boolean.parseBoolean(am.getUserData(account, "PREEMPTIVEAUTH"));
			String userName = am.getUserData(account, "USER");

			// create an initial dav client
			if (serverUrl.startsWith("http"))
			{
				// An "https" URL also matches this prefix and is used unchanged.
				davClient = new CalDavClient(serverUrl);
			}
			else if (serverUrl.startsWith("caldav"))
			{
				davClient = new CalDavClient(serverUrl.replaceFirst("caldav", "http"));
			}
			else if (serverUrl.startsWith("webcal"))
			{
				davClient = new WebCalFeed(this, serverUrl.replaceFirst("webcal", "http"));
			}

			// add a proxy if there is one set
			davClient.setProxy(ProxySettings.getProxy(this, account));

			// A null or empty custom agent falls back to the app name with a CertificateHandler.
			if (!TextUtils.isEmpty(customUserAgent))
			{
				// set fake user agent
				davClient.setUserAgent(customUserAgent, null);
			}
			else
			{
				davClient.setUserAgent(getString(StringRes.caldav_app_name), new CertificateHandler(this));
			}

			// A missing token type falls back to "password:".
			SecretStore ss = SecretStore.forTokenType(this, authTokenType == null ? "password:" : authTokenType);
			StoredSecret secret = null;
			// A stored secret of any other type rejects with 3. An IllegalArgumentException is
			// swallowed and leaves secret null, which then takes the UserCredentialsSecret branch.
			try {
				secret = ss.getSecret(this, account);
				if (!(secret instanceof UserCredentialsSecret) && !(secret instanceof ClientCertSecret))
				{
					return 3;
				}
			} catch (IllegalArgumentException e) {}

			// The probe uses the typed password, not the stored one; a client-cert secret keeps
			// its existing private-key password.
			if (secret instanceof ClientCertSecret)
			{
				secret = new ClientCertSecret(this, userName, password, ((ClientCertSecret)secret).getPrivateKeyPassword(), null);
			}
			else
			{
				secret = new UserCredentialsSecret(this, userName, password, null);
			}
			HttpClientAuthenticator authenticator = ((AuthMethodProvider)ss.getSyncAuthenticatorForSecret(this, secret)).httpAuthenticator(this);

			// ensure that hostname verification is disabled where needed
			if (skipHostnameVerification)
			{
				// replace hostname verifier
				davClient.setHostnameVerifier(new AllowAllHostnameVerifier());
			}

			// The trust store is used and any-certificate is turned off, so an untrusted server
			// raises the SSLException handled below.
			davClient.setKeyStore(new CertificateTrustManager(this).keyStore);
			davClient.setAllowAnyCertificate(false);
			davClient.configureClient(authenticator);
			davClient.setAuthSchemeFactory(authenticator.getAuthSchemeFactory(), hasPreemtiveAuth);

			// A certificate accepted in the dialog takes precedence over CERT user data. A decoded
			// CERT value is cached in pinnedCertificate so that storePassword saves it again.
			X509Certificate cert = pinnedCertificate;

			// add pinned cert if present
			if (cert != null)
			{
				davClient.addServerCertificate(cert);
			}
			else if (certSpec != null)
			{
				pinnedCertificate = CertificateUtils.decode(certSpec);
				davClient.addServerCertificate(pinnedCertificate);
			}

			// Any exception from this probe maps to a nonzero code below; reaching the return
			// means 0.
			davClient.checkDavSupport();
			return 0;

		}
		catch (ClientProtocolException e)
		{
			return 2;
		}
		catch (SSLException e)
		{
			// Unwraps SSLException, then CertificateException, then CertPathValidatorException;
			// the first certificate in the path is the server's own. Any other chain of causes
			// gives 2.
			Throwable cause = e.getCause();
			if (cause instanceof CertificateException)
			{
				Throwable exc = cause.getCause();
				if (exc instanceof CertPathValidatorException)
				{
					CertPathValidatorException pathException = (CertPathValidatorException) exc;
					CertPath certPath = pathException.getCertPath();
					if (certPath != null)
					{
						// extract the domain certificate
						serverCertificate = (X509Certificate) certPath.getCertificates().get(0);
						if (serverCertificate != null)
						{
							return 5;
						}
					}
				}
			}
			return 2;
		}
		catch (IOException e)
		{
			// Reached only by IOExceptions other than the two subclasses caught above, which is
			// why those catches come first.
			return 2;
		}
		catch (ProcessingException e)
		{
			// For an iCloud URL this returns 116, which onUnhandledResult answers with setup help;
			// otherwise it returns 1.
			if (serverUrl.contains("caldav.icloud.com"))
			{
				return 116;
			}
			return 1;
		}
		catch (AuthFailureException e)
		{
			return 3;
		}
		catch (NoSuchAlgorithmException e)
		{
			return 3;
		}
		catch (AuthenticatorException e)
		{
			return 3;
		}
		catch (CertificateException e)
		{
			return 3;
		}
		catch (KeyStoreException e)
		{
			return 3;
		}
		catch (AuthTokenException e)
		{
			if (serverUrl.contains("caldav.icloud.com"))
			{
				return 116;
			}
			return 1;
		}
		catch (RemoteException | TimeoutException | InterruptedException | SyncServiceException e)
		{
			return 3;
		}
	}


	@Override
	protected void storePassword(Account account, String password)
	{
		// Rebuilds the secret the same way verifyPassword does and stores its string form as the
		// account password; authtoken_type is written back even when it is null.
		AccountManager am = getAccountManager();
		String userName    = am.getUserData(account, "USER");
		String authTokenType = am.getUserData(account, "authtoken_type");

		SecretStore ss = SecretStore.forTokenType(this, authTokenType == null ? "password:" : authTokenType);
		StoredSecret secret = null;
		try {
			secret = ss.getSecret(this, account);
		} catch (IllegalArgumentException e) {}
		StoredSecret newSecret;
		if (secret instanceof ClientCertSecret)
			newSecret = new ClientCertSecret(this, userName, password, ((ClientCertSecret)secret).getPrivateKeyPassword(), null);
		else
			newSecret = new UserCredentialsSecret(this, userName, password, null);

		am.setPassword(account, newSecret.toString());
		am.setUserData(account, "authtoken_type", authTokenType);

		// Runs only when a certificate is pinned. Trust-store failures are printed and skipped,
		// and CERT and the hostname flag are still written.
		if (pinnedCertificate != null)
		{
			// Encoded first so that CERT holds the form verifyPassword later passes to
			// CertificateUtils.decode.
			String fp = CertificateUtils.encode(pinnedCertificate);
			try
			{
				new CertificateTrustManager(this).addCertificate(pinnedCertificate).save();
			}
			catch (KeyStoreException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
			catch (CertificateException e)
			{
				e.printStackTrace();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			am.setUserData(account, "CERT", fp);
			am.setUserData(account, "no_hostname_verification", Boolean.toString(skipHostnameVerification));
		}
	}

	/**
	 * Determine the fingerprint of the certificate using the SHA1 algorithm.
	 *
	 * @param cert
	 *            The certificate to generate the hash fingerprint from.
	 * @return The generated hash.
	 */
	private String fingerprint(X509Certificate cert)
	{
		try
		{
			// SHA1 over the DER encoding, joined with ":"; any failure yields "".
			return CertificateUtils.join(":",
					CertificateUtils.digest("SHA1", cert.getEncoded()));
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Generate a readable description of the given certificate.
	 *
	 * @param cert
	 *            The certificate to describe.
	 * @return A human readable description of the given certificate.
	 */
	private String describeCertificate(X509Certificate cert)
	{
		// A null certificate gives an empty string; otherwise subject, issuer and fingerprint
		// appear, separated by blank lines.
		StringBuilder description = new StringBuilder();
		if (cert != null)
		{
			description.append(getString(StringRes.caldav_cert_subject)).append(
					extractCommonName(cert.getSubjectX500Principal()));
			description.append("\n\n");
			description.append(getString(StringRes.caldav_cert_issuer)).append(
					extractCommonName(cert.getIssuerX500Principal()));
			description.append("\n\n");
			description.append(getString(StringRes.caldav_cert_fingerprint)).append(
					fingerprint(cert));
		}
		return description.toString();
	}

	/**
	 * Extract the CN field out of the subject or issuer principal of a
	 * certificate.
	 *
	 * @param principal
	 *            The full principal.
	 * @return The CN value or an empty string if missing.
	 */
	private String extractCommonName(X500Principal principal)
	{
		String result = "";
		// Splits the name string on commas and matches the prefixes CN=, cn= and Cn=. Every match
		// is appended, so "CN=a,O=b" gives "a", while two CN fields would be concatenated.
		String fields[] = principal.getName().split(",");
		for (String s : fields)
		{
			if (s.startsWith("CN=") || s.startsWith("cn=") || s.startsWith("Cn="))
			{
				result += s.substring("CN=".length());
			}
		}
		return result;
	}

	@Override
	protected void abortVerification()
	{
		// Nothing to reset if no verification has built a client yet.
		if (davClient != null)
		{
			davClient.reset();
		}
	}

	@Override
	protected void onUnhandledResult(int result)
	{
		// Only codes 5 and 116 are handled here; any other code is ignored.
		switch (result)
		{
			case 5:

				// The dialog appears only if verifyPassword captured a certificate.
				if (serverCertificate == null)
				{
					break;
				}

				final String description = describeCertificate(serverCertificate);

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(StringRes.caldav_cert_dialog_title))
					.setMessage(
						getString(StringRes.caldav_cert_dialog_description)
							+ description)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
							getAccountManager();
							// Accepting pins the certificate and checks it against the URL's host.
							// On a mismatch skipHostnameVerification becomes true, and the rerun
							// then installs an allow-all verifier and adds the pinned certificate.
							pinnedCertificate = serverCertificate;

							skipHostnameVerification = false;

							try
							{
								TlsSocketFactory.DEFAULT_VERIFIER.verify(Uri.parse(serverUrl).getHost(), pinnedCertificate);
							}
							catch (SSLException e)
							{
								skipHostnameVerification = true;
							}
							startVerification();
						}
					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
					}
				});
				builder.create().show();
				break;

			case 116:
				TextView view = new TextView(this);
				view.setText(Html.fromHtml(getString(StringRes.icloud_url_setup)));
				view.setMovementMethod(LinkMovementMethod.getInstance());
				// Converts 8 dp to pixels; for example, at density 2.0 this gives 16 px.
				int padding = (int) (8 * getResources().getDisplayMetrics().density);
				view.setPadding(padding, padding, padding, padding);
				AlertDialog.Builder b = new AlertDialog.Builder(this)
					.setTitle(getString(StringRes.caldav_cert_dialog_title))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setView(view)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
				b.create().show();
				break;
		}

		return;
	}
}
