/*
 * Checks a newly entered password for an account by building a DAV client from the account's
 * stored user data and probing the server, then saves the password and any accepted server
 * certificate. verifyPassword maps each outcome to an int: 0 on success, 5 when the server
 * certificate failed path validation, and 116 for some failures on an iCloud contacts host.
 * onUnhandledResult turns 5 into a certificate dialog and 116 into a help dialog. Accepting the
 * certificate copies it into the certificate field and restarts verification, and storePassword
 * later persists that field. The client, certificate, hostname flag and url fields carry state
 * between these calls.
 */
package org.dmfs.draterix.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import util.CertificateUtils;

import app.dav2.CertificateTrustManager;
import app.dav2.DavClient;
import app.dav2.TlsSocketFactory;

import errors.AuthFailureException;
import errors.ProcessingException;

import httpauth.HttpClientAuthenticator;

import res.StringRes;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.security.auth.x500.X500Principal;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.secrets.ClientCertSecret;
import org.dmfs.android.authenticator.secrets.ProtectedSecret;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;

import settings.ProxySettings;

import auth.AuthMethodProvider;
import auth.AuthTokenException;
import auth.SecretStore;

/**
 * A password dialog.
 */
public class PasswordQueryActivity extends PasswordQuery
{

    /**
     * Server certificate taken from a failed certificate path validation in verifyPassword; it is
     * only shown to the user, and it is copied into certificate only when they accept it.
     */
    private X509Certificate pendingCertificate;

    /**
     * Kept in a field so abortVerification can reset the client of the check in progress; each
     * verifyPassword call replaces it with a new DavClient.
     */
    private DavClient client = null;
    /**
     * Certificate to trust for this server, either decoded from the account's CERT data or
     * accepted in the dialog; once set, verifyPassword uses it in place of CERT, and storePassword
     * writes it out.
     */
    private X509Certificate certificate = null;
    /**
     * Read from the account's "no_hostname_verification" data at the start of each verifyPassword;
     * the dialog sets it from a hostname check, and storePassword saves it next to the
     * certificate.
     */
    private boolean noHostnameVerification = false;
    /**
     * Stored in a field because the exception handlers in verifyPassword and the certificate
     * dialog read it after the call that set it.
     */
    private String url;

    /**
     * Builds the SHA-1 digest of the DER encoding as colon-separated hex; if encoding or hashing
     * throws, it returns an empty string instead.
     */
    private String fingerprint(X509Certificate cert)
    {
        String str = "";
        try
        {
            str = CertificateUtils.toHexString(":", CertificateUtils.digest("SHA1", cert.getEncoded()));
        } catch (Exception e)
        {
        }

        return str;
    }

    /**
     * Builds the text appended to the certificate dialog: the subject CN, the issuer CN and the
     * fingerprint, separated by blank lines.
     */
    private String describeCertificate(X509Certificate cert)
    {
        if (cert == null)
        {
            return "";
        }

        return getString(StringRes.certificate_subject)
                + commonName(cert.getSubjectX500Principal()) + "\n\n"
                + getString(StringRes.certificate_issuer)
                + commonName(cert.getIssuerX500Principal()) + "\n\n"
                + getString(StringRes.certificate_fingerprint) + fingerprint(cert);
    }

    /**
     * getName() returns the RFC 2253 form, which has no spaces after commas. Each CN attribute in
     * one of the three spellings is appended, so "CN=host,O=Org" yields "host", and two CN parts
     * are concatenated.
     */
    private String commonName(X500Principal p)
    {
        String name = p.getName();
        String[] parts = name.split(",");
        String res = "";
        for (String part : parts)
        {
            if (part.startsWith("CN=") || part.startsWith("cn=") || part.startsWith("Cn="))
            {
                res += part.substring(3);
            }
        }
        return res;
    }

    /**
     * Does nothing before the first verifyPassword call, because no client exists yet.
     */
    @Override
    protected void abortVerification()
    {
        if (client != null)
        {
            client.reset();
        }
    }


    @Override
    protected int verifyPassword(Account account, String password)
    {
        AccountManager am = getAccountManager();

        // The account's user data supplies the URL, the stored certificate, the secret type, the
        // hostname and preemptive-auth flags, and the user name.
        url = am.getUserData(account, "URL");
        String b64cert = am.getUserData(account, "CERT");
        String secretType = am.getUserData(account, "authtoken_type");
        noHostnameVerification = Boolean.parseBoolean(am.getUserData(account, "no_hostname_verification"));
        boolean preemptiveAuth = Boolean.parseBoolean(am.getUserData(account, "PREEMPTIVEAUTH"));

        String user = am.getUserData(account, "USER");

        // A fresh client per attempt, so each retry starts with an unconfigured client.
        client = new DavClient(url);
        client.setProxy(ProxySettings.getProxy(this, account));
        try
        {
            // get the SecretStore implementation that corresponds to the currently saved secret
            SecretStore store = SecretStore.forTokenType(this, secretType != null ? secretType : "password:");
            StoredSecret secret;

            try
            {
                StoredSecret currentSecret = store.getSecret(this, account);

                // Only these two secret kinds are accepted; any other kind returns 3 before any
                // network access.
                if (currentSecret instanceof UserCredentialsSecret || currentSecret instanceof ClientCertSecret)
                {
                    // okay, we got a valid current secret, now check if it's a ClientCertSecret and keep its key, if so
                    if (currentSecret instanceof ClientCertSecret)
                    {
                        // The private key password of the current secret is kept, so the client
                        // certificate stays usable while only the password changes.
                        secret = new ClientCertSecret(this, user, password, ((ClientCertSecret) currentSecret).getPrivateKeyPassword(), null);
                    }
                    else
                    {
                        // since we got a new password just create a new secret the replaces the current one
                        secret = new UserCredentialsSecret(this, user, password, null);
                    }
                }
                else
                {
                    // unsupported kind of secret
                    return 3;
                }
            }
            catch (IllegalArgumentException e)
            {
                // the current secret can't be read, so create a user credentials secret with the plain password and
                // fall back to the simple password secret store
                store = SecretStore.forTokenType(this, "password:");
                // A secret that cannot be read does not fail the check; the new password is tried
                // as plain user credentials instead.
                secret = new UserCredentialsSecret(this, user, password, null);
            }

            // The store and the new secret together decide how requests are authenticated.
            AuthMethodProvider authHandler = store.getSyncAuthenticatorForSecret(this, secret);

            // create a factory for authentication
            HttpClientAuthenticator authFactory = authHandler.httpAuthenticator(this);

            if (noHostnameVerification)
            {
                // Hostname checking is relaxed only when the account's flag is set.
                client.setHostnameVerifier(new AllowAllHostnameVerifier());
            }

            // initialize the client.
            client.setKeyStore(new CertificateTrustManager(this).keyStore);
            client.configureClient(authFactory);
            client.setAuthSchemeFactory(authFactory.getAuthSchemeFactory(), preemptiveAuth);

            // if we have a server certificate we add it to the client
            if (certificate != null)
            {
                // The certificate field wins over CERT, so a certificate just accepted in the
                // dialog is used on the retry before anything is saved.
                client.addServerCertificate(certificate);
            }
            else if (b64cert != null)
            {
                // The decoded certificate is cached in the field, so storePassword later writes it
                // back as well.
                certificate = CertificateUtils.decodeCertificate(b64cert);
                client.addServerCertificate(certificate);
            }

            // This is the network probe; only if it returns normally does the method return 0, and
            // every failure maps to a code in the handlers below.
            client.detectDavSupport();

            // success!
            return 0;

        }
        catch (ClientProtocolException e)
        {
        }
        catch (SSLException ssle)
        {
            // The cause chain SSLException, then CertificateException, then
            // CertPathValidatorException marks an untrusted certificate. The first entry of a
            // certificate path is the target, here the server's own certificate. Any other SSL
            // failure falls through to the final return of 2.
            Throwable cause = ssle.getCause();

            if (cause instanceof CertificateException)
            {
                cause = ((CertificateException) cause).getCause();
                if (cause instanceof CertPathValidatorException)
                {
                    CertPathValidatorException cpve = (CertPathValidatorException) cause;
                    CertPath path = cpve.getCertPath();
                    if (path != null)
                    {
                        pendingCertificate = (X509Certificate) path.getCertificates().get(0);
                        if (pendingCertificate != null)
                        {
                            // ask the user to accept the server certificate
                            return 5;
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {
            return 2;
        }
        catch (ProcessingException e)
        {
            // On a contacts.icloud.com URL this failure yields 116, which onUnhandledResult shows
            // as the iCloud help dialog.
            if (url.contains("contacts.icloud.com"))
            {
                // iCloud workaround
                return 116;
            }
            return 1;
        }
        catch (AuthFailureException e)
        {
            // Authentication, authenticator, algorithm, certificate and key store errors all
            // return 3, the same as an unsupported secret.
            return 3;
        }
        catch (AuthenticatorException e)
        {
            return 3;
        }
        catch (NoSuchAlgorithmException e)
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
            if (url.contains("contacts.icloud.com"))
            {
                // iCloud workaround
                return 116;
            }
            return 1;
        }

        // Reached only after a ClientProtocolException or an SSLException without a certificate
        // path cause, because every other path returns earlier.
        return 2;
    }

    @Override
    protected void storePassword(Account account, String password)
    {
        AccountManager am = getAccountManager();
        ProtectedSecret secret;
        String user = am.getUserData(account, "USER");
        String secretType = am.getUserData(account, "authtoken_type");
        String newSecretType = "password:";
        SecretStore secretStore = SecretStore.forTokenType(this, secretType != null ? secretType : "password:");

        try
        {
            StoredSecret currentSecret = secretStore.getSecret(this, account);
            if (currentSecret instanceof ClientCertSecret)
            {
                secret = new ClientCertSecret(this, user, password, ((ClientCertSecret) currentSecret).getPrivateKeyPassword(), null);
                newSecretType = "clientcert:";
            }
            else
            {
                secret = new UserCredentialsSecret(this, user, password, null);
            }
        }
        catch (Exception e)
        {
            secret = new UserCredentialsSecret(this, user, password, null);
        }


        // The account password holds the serialized secret, not the raw password.
        am.setPassword(account, secret.toString());
        // Set new secret type AFTER the secret itself has been set.
        am.setUserData(account, "authtoken_type", newSecretType);

        // Non-null only after verifyPassword decoded CERT or the user accepted a certificate in
        // the dialog.
        if (certificate != null)
        {
            // Encoded before the trust store write, because that write's exceptions are only
            // printed; CERT and the hostname flag are still saved when the write fails.
            String encoded = CertificateUtils.encodeCertificate(certificate);
            // write certificate to key store
            try
            {
                new CertificateTrustManager(this)
                        .addCertificate(certificate)
                        .save();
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
            am.setUserData(account, "CERT", encoded);
            am.setUserData(account, "no_hostname_verification", Boolean.toString(noHostnameVerification));
        }
    }

    @Override
    protected void onUnhandledResult(int result)
    {
        AlertDialog.Builder builder = null;

        switch (result)
        {
            case 5:
                // Nothing to show if no certificate was captured.
                if (pendingCertificate == null)
                {
                    return;
                }

                builder = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getString(StringRes.certificate_query))
                        .setMessage(getString(StringRes.certificate_query_description) + describeCertificate(pendingCertificate))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();

                                getAccountManager();
                                // Accepting resets the flag and then checks the URL's host against
                                // the certificate with the default verifier; a mismatch turns
                                // hostname verification off for this server. startVerification
                                // then runs verifyPassword again, which adds the accepted
                                // certificate to the new client.
                                certificate = pendingCertificate;
                                noHostnameVerification = false;

                                try
                                {
                                    TlsSocketFactory.defaultVerifier.verify(Uri.parse(url).getHost(), certificate);
                                }
                                catch (SSLException e)
                                {
                                    // couldn't verify name in certificate
                                    noHostnameVerification = true;
                                }
                                startVerification();
                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Declining only closes the dialog; certificate keeps its earlier
                                // value, so nothing new is trusted.
                                dialog.dismiss();
                            }
                        });

                break;

            case 116:
                TextView textView = new TextView(this);
                // The message is HTML from a string resource; LinkMovementMethod makes its links
                // clickable.
                textView.setText(Html.fromHtml(getString(StringRes.view_icloud_workaround)));
                textView.setMovementMethod(LinkMovementMethod.getInstance());

                // 8 dp converted to pixels, so a density of 2.0 gives 16 px on each side.
                int padding = (int) (8 * getResources().getDisplayMetrics().density);
                textView.setPadding(padding, padding, padding, padding);

                builder = new AlertDialog.Builder(this)
                        .setTitle(getString(StringRes.certificate_query))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setView(textView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            // No extra action; pressing the button just closes the dialog.
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        });

        }

        if (builder == null)
        {
            return;
        }
        AlertDialog dialog = builder.create();
        dialog.show();

    }

}
