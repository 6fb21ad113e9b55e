/*
 * Drives the screen that adds a contacts sync account, or logs an existing one in again. It takes
 * the server URL, user name and password from the form or the launching intent and probes the
 * server on a worker thread. On success it creates or updates the platform account. The flow runs
 * onOkClick, then checkServer in the background, then selectAddressBooks, completeLogin and
 * finishLogin; each UI step is posted back through uiHandler, and sub-screens return through
 * onActivityResult with request codes 1, 2 and 3. Certificate failures pause the flow in a dialog
 * that can pin the server certificate and rerun checkServer. Instance fields hold the form state,
 * the secret, the options and the discovered address books, and onSaveInstanceState and onCreate
 * carry them across recreation.
 */
package org.dmfs.draterix.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.security.auth.x500.X500Principal;

import httpauth.HttpClientAuthenticator;

import org.apache.http.HttpHost;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.SetupOptionsActivity;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.ClientCertSecret;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.nextsteps.NextStepsActivity;
import org.dmfs.caldav.authenticator.GetAccountNameActivity;
import org.dmfs.bugNotifications.BugNotification;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;

import sync.adapter.CalendarAccountHelper;
import sync.adapter.AccountUtils;

import app.ids.main.IdRes;
import app.ids.main.LayoutRes;
import app.ids.main.MenuRes;
import res.StringRes;

import util.CertificateUtils;

import app.contacts.ContactsManager;

import verifiers.Verifier;
import verifiers.VerifierFactory;

import app.dav2.CertificateHandler;
import app.dav2.CertificateTrustManager;
import app.dav2.CertificateValidationException;
import app.dav2.DavClient;
import app.dav2.ProxyUtils;
import app.dav2.TlsSocketFactory;

import auth.SecretStore;

import about.AboutDialog;

import logging.Logger;

import app.sync3.SyncUtils;

import query.QueryParser;

/**
 * Activity which displays login screen to the user.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity implements dns.DnsLookupTask.Callback {
    private final static String TAG = "org.dmfs.draterix.authenticator.AuthenticatorActivity";
    /**
     * True below API 14 and on API 16 exactly. When true, the client certificate controls stay
     * hidden and onOkClick never picks a client certificate secret.
     */
    public final static boolean legacyApi = (Build.VERSION.SDK_INT < 14 || Build.VERSION.SDK_INT == 16);
    /**
     * Dialog ids for showDialog/onCreateDialog. getErrorMessageRes maps the four error ids and the
     * provider-specific protocol id to message resources, and returns 0 for the progress and
     * certificate ids.
     */
    private final static int DIALOG_PROGRESS = 1, DIALOG_CONNECTION_ERROR = 4, DIALOG_PROTOCOL_ERROR = 2, DIALOG_PROTOCOL_ERROR_ICLOUD = 7,
            DIALOG_AUTHENTICATION_ERROR = 3, DIALOG_URL_ERROR = 6, DIALOG_CERTIFICATE = 5;
    /**
     * Thread started by the latest checkServer call. The progress dialog's cancel listener
     * interrupts it and finishes the activity, but only when a check has been started.
     */
    private Thread workerThread = null;
    /**
     * Created in onCreate on the UI thread. The worker thread, the KeyChain callback and the URL
     * lookup scheduling all post through it. The URL lookup posts use the handler itself as the
     * token so that removeCallbacksAndMessages(uiHandler) drops only those.
     */
    private Handler uiHandler;
    private AccountManager accountManager;
    private View submitButton;
    private int retryCount;
    /**
     * Setup options such as proxy type and host, preemptive_auth and paranoid_tls, all stored as
     * strings. They are seeded in onCreate, replaced by the options screen (request code 3) and
     * written into the account by finishLogin.
     */
    private Bundle options;
    /**
     * Null on entry means a new account is being added (see newAccount). It is later set from the
     * single address book, the account name dialog or the user name.
     */
    private String accountName;
    private CheckBox sslCheckBox;
    private String username;
    private String password;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private EditText urlEdit;
    private TextInputLayout urlLayout;
    private Button aliasButton;
    private ImageButton clearButton;
    private String keyAlias;
    /**
     * Token type URI taken from the intent data or forced in onOkClick. Its string form selects
     * the SecretStore in checkServer and is stored as authtoken_type on the account.
     */
    private Uri authUri;
    /**
     * Credentials built in onOkClick. checkServer turns it into the HTTP authenticator, and
     * finishLogin stores its string form as the account password.
     */
    private StoredSecret secret;
    private AuthToken authToken;
    /**
     * True only when the intent carried no account name. Existing accounts keep their URL and user
     * name fields locked, and on an authentication failure they skip the error dialog.
     */
    private boolean newAccount;
    private boolean readOnly;
    /**
     * Discovered address books, mapping URL to display name, as built by toBundle in checkServer.
     * It is null when discovery returned null.
     */
    private Bundle addressBooks;
    private String url;
    /**
     * Certificate captured from a failed TLS handshake in checkServer. It is shown by the
     * certificate dialog and copied into trustedCertificate when the user accepts it.
     */
    private X509Certificate serverCertificate;
    /**
     * A bundle of URL+name pairs of addressbooks that the user selected to add.
     */
    private Bundle selectedNames;
    // whether the entered URL was found invalid, shortens the delay of the next check
    private boolean lookupFailed = false;
    /**
     * This certificate will be explicitly trusted, even if it's not valid.
     */
    private X509Certificate trustedCertificate = null;

    /**
     * Whether host name verification should be disabled. This is to remember the result from a hostname mismatch.
     */
    private boolean noHostnameVerification = false;

    /**
     * Whether the SSL cert has hostname mismatch from a previous check.
     */
    private boolean hostMismatch = false;

    /**
     * Index-aligned with urls. Element i is the path of urls[i], or the whole key when it doesn't
     * parse as a URI. Both lists are rebuilt on each selectAddressBooks call.
     */
    private ArrayList<String> descriptions = new ArrayList<String>();
    /**
     * Index-ordered address book URLs in the order shown to the multiselect screen. The integer
     * keys returned under request code 2 are positions in this list, so it must not change between
     * launching that screen and handling its result.
     */
    private ArrayList<String> urls = new ArrayList<String>();

    /**
     * Resolves the proxy to use from the string options. A null or no_proxy type yields null,
     * system_http_proxy asks ProxyUtils for the system proxy, and custom_http_proxy parses
     * http_proxy_host. Unknown types, or an IllegalArgumentException from parsing, fall through to
     * null, which means a direct connection.
     */
    public static HttpHost getProxy(Context context, Bundle options) {
        AccountManager accountManager = AccountManager.get(context);

        String proxyType = options.getString("proxy_type");

        if (proxyType != null && !"no_proxy".equals(proxyType)) {
            try {
                if ("system_http_proxy".equals(proxyType)) {
                    return ProxyUtils.getSystemProxy(context);
                } else if ("custom_http_proxy".equals(proxyType)) {
                    return ProxyUtils.getProxyOrDefault(context, options.getString("http_proxy_host"));
                }
            }
            catch (final IllegalArgumentException e) {
                // proxy couldn't be parsed or determined
                Logger.error("org.dmfs.settings", "can't determine proxy address", e);
            }
        }

        return null;
    }

    /**
     * Verifies the username & pass, then fetches the list of addressbooks. Finally, it continues account creation.
     *
     * @param url
     *         The server URL.
     * @param username
     *         The username.
     * @param password
     *         The password to use.
     */
    public void checkServer(final String url, final String username, final String password) {
        // Runs off the UI thread because every DavClient call here does network I/O. Every outcome
        // reaches the UI only through uiHandler.post. The returns inside the try still pass
        // through the finally block, so the setup log is closed on each path.
        workerThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Opens the setup log that the send-log button in the error dialogs later
                    // reads back. Failing to open it is logged and discovery goes on without it.
                    Logger.openLogFile(AuthenticatorActivity.this, "1-setup", false);
                    Logger.setLogLevel(1);
                    Logger.setFileLogLevel(2);
                    Logger.setLogcatLevel(2);
                    Logger.info("org.dmfs.draterix.authenticator.AuthenticatorActivity", "addressbook discovery log:");
                }
                catch (IOException e) {
                    Logger.error("org.dmfs.draterix.authenticator.AuthenticatorActivity", "couldn't open log file", e);
                }
                // The client is configured in a fixed order: proxy, verifier parameters, client
                // certificate, hostname verifier, trust store, authenticator, auth scheme, pinned
                // certificate, TLS mode. Only after all of that does any request go out, in
                // hasRequiredHeader and findAddressBooks.
                DavClient dc = new DavClient(url);

                dc.setProxy(getProxy(AuthenticatorActivity.this, options));

                String typeLabel = getString(StringRes.verifier_type);
                String verifierData = getString(StringRes.verifier_data);
                final Verifier verifier = VerifierFactory.createVerifier(AuthenticatorActivity.this);

                // Verification runs only when both the verifier type and the verifier data
                // resources are non-empty. The same test is repeated after discovery before the
                // principal is checked.
                if (!TextUtils.isEmpty(typeLabel) && !TextUtils.isEmpty(verifierData)) {
                    dc.setVerificationParameters(typeLabel, verifierData);
                }

                // A non-empty ca_alias resource makes the client present a KeyChain client
                // certificate. CertificateHandler is given this activity as its context.
                String caAlias = getString(StringRes.ca_alias);
                if (!TextUtils.isEmpty(caAlias)) {
                    dc.setClientCertificate(caAlias, new CertificateHandler(AuthenticatorActivity.this));
                }

                try {
                    // The authenticator is chosen by the token type URI string and built from the
                    // current secret. Both are set in onOkClick before checkServer runs, so
                    // calling this method directly without them would fail inside the try.
                    HttpClientAuthenticator authenticator = SecretStore.forTokenType(AuthenticatorActivity.this, authUri.toString())
                            .getSyncAuthenticatorForSecret(AuthenticatorActivity.this, secret).httpAuthenticator(AuthenticatorActivity.this);

                    // Set by the certificate dialog when the user pinned a certificate whose names
                    // don't cover the host, or after an earlier hostname mismatch.
                    if (noHostnameVerification) {
                        // the user accepted a certificate that doesn't match the host name
                        dc.setHostnameVerifier(new AllowAllHostnameVerifier());
                    }

                    // set trust manager
                    CertificateTrustManager trustManager = new CertificateTrustManager(AuthenticatorActivity.this);
                    dc.setKeyStore(trustManager.trustStore);

                    dc.configureClient(authenticator);
                    // preemptive_auth is stored as a string. Boolean.parseBoolean treats anything
                    // other than a case-insensitive "true", including null, as false.
                    dc.setAuthSchemeFactory(authenticator.getAuthSchemeFactory(), Boolean.parseBoolean(options.getString("preemptive_auth")));

                    // trust an explicitly trusted certificate explicitly
                    if (Build.VERSION.SDK_INT < 14 && trustedCertificate != null) {
                        dc.addServerCertificate(trustedCertificate);
                    }

                    dc.setParanoidTls(Boolean.parseBoolean(options.getString("paranoid_tls")));

                    // When the required response header is configured but missing, the check ends
                    // silently. Only the progress dialog is removed, and no error dialog is shown.
                    if (!hasRequiredHeader(dc)) {
                        // required header is missing
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                            }
                        });
                        return;
                    }

                    // Discovery starts from the raw path of the entered URL. For a URL ending in
                    // /dav/ the search starts at /dav/. The returned map is copied into a Bundle
                    // so it can be saved with the instance state.
                    addressBooks = toBundle(dc.findAddressBooks(URI.create(url).getRawPath()));
                    if (addressBooks != null) {
                        for (String next : addressBooks.keySet()) {
                            Logger.verbose(TAG, "found ab at " + next + " name: " + addressBooks.get(next));
                        }
                    } else {
                        Logger.verbose(TAG, "no addressbooks found!");
                    }

                    if (!TextUtils.isEmpty(typeLabel) && !TextUtils.isEmpty(verifierData)) {
                        // verify the sever
                        String principal = dc.getPrincipal();
                        // A failed principal check is reported as a connection error even though
                        // discovery may have found address books.
                        if (!verifier.verify(AuthenticatorActivity.this, URI.create(url), principal)) {
                            // verification failed
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showConnectionErrorDialog();
                                }
                            });
                            return;
                        }
                    }

                    // Any non-empty result continues to address book selection. A null or empty
                    // result falls through to the protocol error dialog below.
                    if (addressBooks != null && addressBooks.size() > 0) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                selectAddressBooks();
                            }
                        });
                        return;
                    }

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showProtocolErrorDialog();
                        }
                    });

                }
                catch (ClientProtocolException e) {
                    Logger.info(TAG, e.toString());
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showProtocolErrorDialog();
                        }
                    });
                }
                catch (errors.ProcessingException e) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showUnauthorizedDialog();
                        }
                    });
                }
                catch (CertificateValidationException ex) {
                    // Store the server certificate and offer to trust it explicitly.
                    serverCertificate = ex.getCertificate();
                    // Recording the mismatch lets the certificate dialog keep host name checks
                    // disabled if the user pins this certificate and the default verifier then
                    // accepts it.
                    hostMismatch = true;

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showCertificateDialog();
                        }
                    });
                }
                catch (SSLException ex) {
                    Logger.error(TAG, "ssl error", ex);
                    // Unwraps SSLException, then CertificateException, then
                    // CertPathValidatorException to reach the rejected chain. The first
                    // certificate of a CertPath is the target, meaning the server's own
                    // certificate, and that is what the user is asked to trust. Any other shape of
                    // cause ends in the protocol error dialog.
                    Throwable cause = ex.getCause();
                    if (cause instanceof CertificateException) {
                        cause = cause.getCause();
                        if (cause instanceof CertPathValidatorException) {
                            CertPathValidatorException cpve = (CertPathValidatorException) cause;
                            CertPath cp = cpve.getCertPath();
                            if (cp != null) {
                                serverCertificate = (X509Certificate) cp.getCertificates().get(0);
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showCertificateDialog();
                                    }
                                });
                                return;
                            }
                        }
                    }

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showProtocolErrorDialog();
                        }
                    });

                }
                catch (Exception e) {
                    Logger.info(TAG, e.toString());
                    e.printStackTrace();
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showProtocolErrorDialog();
                        }
                    });
                }
                finally {
                    try {
                        Logger.closeLogFile();
                    }
                    catch (IOException e) {
                        Logger.error(TAG, "couldn't close log file", e);
                    }
                }
            }
        };
        workerThread.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the account name screen, 2 the address book multiselect and 3 the setup
        // options. A cancelled account name screen reopens the selection only when there was a
        // real choice, meaning more than one address book.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                accountName = data.getStringExtra("aname");
                // readOnly only ever turns on here. If it was true before, a false rw extra does
                // not clear it.
                readOnly = readOnly || data.getBooleanExtra("rw", false);
                finishLogin();
            } else {
                // user hit back button
                if (addressBooks != null && addressBooks.size() > 1) {
                    selectAddressBooks();
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                // The multiselect returns positions into urls together with the possibly edited
                // names list. With urls [u0,u1,u2] and keys [0,2], selectedNames becomes {u0:
                // names[0], u2: names[2]}. The progress dialog is shown again because
                // completeLogin removes it first.
                selectedNames = new Bundle();
                ArrayList<String> names = data.getStringArrayListExtra("names");
                ArrayList<Integer> selection = data.getIntegerArrayListExtra("keys");
                for (Integer index : selection) {
                    String key = urls.get(index);
                    selectedNames.putString(key, names.get(index));
                }
                showDialog(DIALOG_PROGRESS);
                completeLogin();
            }
        } else if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                // Replaces all options with the values edited on the options screen. A cancelled
                // screen keeps the previous bundle.
                options = data.getBundleExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES");
            }
        }

    }

    private void selectAddressBooks() {
        // With several address books the user must pick at least one (minsel 1) on the multiselect
        // screen, which returns under request code 2. Otherwise the only entry is taken directly
        // and its URL replaces url.
        if (addressBooks.size() > 1) {
            removeDialog(DIALOG_PROGRESS);
            Intent intent = new Intent(getBaseContext(), MultiselectActivity.class);
            intent.putExtra("title", getString(StringRes.select_address_books_title));
            intent.putExtra("back", getString(StringRes.back));
            intent.putExtra("next", getString(StringRes.next));
            intent.putExtra("multiselect", true);
            intent.putExtra("allowmodify", true);
            intent.putExtra("editcolor", false);
            intent.putExtra("showsummary", true);
            intent.putExtra("showcolors", false);
            intent.putExtra("minsel", 1);
            ArrayList<String> names = new ArrayList<String>();
            urls.clear();
            descriptions.clear();
            for (String key : addressBooks.keySet()) {
                names.add(addressBooks.getString(key));
                try {
                    descriptions.add(new URI(key).getPath());
                }
                catch (URISyntaxException e) {
                    descriptions.add(key);
                }
                urls.add(key); // build a index-accessible structure of the urls
            }
            intent.putStringArrayListExtra("names", names);
            intent.putStringArrayListExtra("summaries", descriptions);
            startActivityForResult(intent, 2);
        } else {
            // This branch assumes exactly one entry. checkServer calls selectAddressBooks only
            // with at least one entry, and onActivityResult only with more than one.
            url = addressBooks.keySet().toArray(new String[1])[0];
            // only a single account was found on the server, continue account setup automatically
            accountName = username.contains("@") ? username : (username + '@' + Uri.parse(url).getHost());
            selectedNames = new Bundle();
            selectedNames.putString(url, accountName);
            completeLogin();
        }
    }

    /**
     * Is this an ip v4 address? This will get fooled by DNS names which look like IP address and you certainly shouldn't name your servers like that, should
     * you?
     */
    private boolean isIpv4Host(String url) {
        // True when the host part parses and InetAddress.getByName accepts it without throwing. A
        // URL with no host, an UnknownHostException, or any runtime exception from URI.create
        // gives false.
        try {
            String host = URI.create(url).getHost();
            if (host == null) {
                return false;
            }
            Inet4Address.getByName(host);
            return true;
        }
        catch (UnknownHostException uhe) {
            return false;
        }
        catch (RuntimeException re) {
            return false;
        }
    }

    /**
     * Is this an ip v6 address? This will get fooled by DNS names which look like IP address and you certainly shouldn't name your servers like that, should
     * you?
     */
    private boolean isIpv6Host(String url) {
        // Same test as isIpv4Host, reached through Inet6Address. The shared InetAddress.getByName
        // call decides the result, and failures and missing hosts give false.
        try {
            String host = URI.create(url).getHost();
            if (host == null) {
                return false;
            }
            Inet6Address.getByName(host);
            return true;
        }
        catch (UnknownHostException uhe) {
            return false;
        }
        catch (RuntimeException re) {
            return false;
        }
    }

    /**
     * Linear scan of the accounts of the given type, with an exact, case-sensitive name
     * comparison.
     */
    private boolean hasAccount(String accountName, String accountType) {
        Account[] accounts = accountManager.getAccountsByType(accountType);
        for (Account account : accounts) {
            if (account.name.equals(accountName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes the progress dialog, then either asks for an account name or finishes directly,
     * depending on the skip_account_name_dialog resource parsed as a boolean.
     */
    private void completeLogin() {
        removeDialog(DIALOG_PROGRESS);
        Logger.info(TAG, "login succeded");
        if (!Boolean.parseBoolean(getString(StringRes.skip_account_name_dialog))) {
            // suggest an account name based on the user name and the host
            accountName = username.contains("@") ? username : (username + '@' + Uri.parse(url).getHost());
            final Intent intent = new Intent(getBaseContext(), GetAccountNameActivity.class);
            intent.putExtra("aname", accountName);
            intent.putExtra("atype", getString(StringRes.account_type));
            // readOnly is passed both as the initial rw state and as the flag for the read-only
            // notice. The chosen account name and rw come back under request code 1.
            intent.putExtra("rw", readOnly);
            intent.putExtra("romessage", readOnly);
            startActivityForResult(intent, 1);
        } else {
            if ("true".equals(getString(StringRes.username_as_account_name))) {
                // use username as account name and don't show the account name dialog
                accountName = username;
            }
            // When the name dialog is skipped, an existing account of the same type and name stops
            // the flow with a toast instead of being overwritten.
            if (!hasAccount(accountName, getString(StringRes.account_type))) {
                finishLogin();
            } else {
                Toast.makeText(this, "Account already exists", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Creates and configures a new account, or only updates the password of an existing one. Both
     * paths then register address book sources, mark the account for automatic sync and return the
     * result to the account manager. It expects accountName, url, username, secret and authUri to
     * be set, and options as well for new accounts.
     */
    protected void finishLogin() {
        Logger.info(TAG, "finishLogin()");
        final String accountType = getString(StringRes.account_type);
        final String authority = getString(StringRes.authority);
        final Account account = new Account(accountName, accountType);
        Logger.info(TAG, "account created");
        if (newAccount) {
            // Makes ungrouped contacts of the new account visible and sync-enabled in the contacts
            // provider before the account itself is added.
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Settings.ACCOUNT_NAME, accountName);
            values.put(ContactsContract.Settings.ACCOUNT_TYPE, accountType);
            values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
            values.put(ContactsContract.Settings.SHOULD_SYNC, 1);
            getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, values);
            // Every setting is written twice: once into the userdata bundle passed to
            // addAccountExplicitly, and again through setUserData below. The proxy and
            // paranoid_tls values are copied with setUserData only.
            options.putString("URL", url);
            options.putString("address_book_url", url);
            options.putString("USER", username);
            options.putString("RO", Boolean.toString(readOnly));
            options.putString("SYNCINTERVAL", getString(StringRes.default_sync_interval));
            options.putString("sync_im", String.valueOf(true));
            options.putString("sync_relations", String.valueOf(true));
            options.putString("socket_timeout", getString(StringRes.default_socket_timeout));
            options.putString("sync_phonetic_names", String.valueOf(true));
            options.putString("authtoken_type", authUri.toString());
            if (trustedCertificate != null) {
                options.putString("CERT", CertificateUtils.encodeCertificate(trustedCertificate));
            }
            options.putString("no_hostname_verification", Boolean.toString(noHostnameVerification));
            options.putString("USER", username);
            options.putString("group_type", getString(StringRes.group_type));

            // A true preemptive_auth option becomes a PREEMPTIVEAUTH flag. A false option writes
            // no key at all.
            if (Boolean.parseBoolean(options.getString("preemptive_auth"))) {
                options.putString("PREEMPTIVEAUTH", String.valueOf(true));
            }
            Logger.info(TAG, "add account");
            options.putString("PERIODICSYNC", String.valueOf(true));
            accountManager.addAccountExplicitly(account, secret.toString(), options);
            accountManager.setUserData(account, "URL", url);
            accountManager.setUserData(account, "USER", username);
            accountManager.setUserData(account, "RO", Boolean.toString(readOnly));
            accountManager.setUserData(account, "SYNCINTERVAL", getString(StringRes.default_sync_interval));
            accountManager.setUserData(account, "sync_im", String.valueOf(true));
            accountManager.setUserData(account, "sync_relations", String.valueOf(true));
            accountManager.setUserData(account, "socket_timeout", getString(StringRes.default_socket_timeout));
            accountManager.setUserData(account, "sync_phonetic_names", String.valueOf(true));
            accountManager.setUserData(account, "authtoken_type", authUri.toString());
            if (trustedCertificate != null) {
                accountManager.setUserData(account, "CERT", CertificateUtils.encodeCertificate(trustedCertificate));
            }
            accountManager.setUserData(account, "no_hostname_verification", Boolean.toString(noHostnameVerification));
            accountManager.setUserData(account, "USER", username);

            if (Boolean.parseBoolean(options.getString("preemptive_auth"))) {
                accountManager.setUserData(account, "PREEMPTIVEAUTH", String.valueOf(true));
            }
            Logger.info(TAG, "add account");
            accountManager.setUserData(account, "PERIODICSYNC", String.valueOf(true));
            accountManager.setUserData(account, "proxy_type", options.getString("proxy_type"));
            accountManager.setUserData(account, "http_proxy_host", options.getString("http_proxy_host"));
            accountManager.setUserData(account, "paranoid_tls", options.getString("paranoid_tls"));
            accountManager.setPassword(account, secret.toString());
            // The default sync interval resource must parse as an int. A non-numeric value throws
            // NumberFormatException here, after the account has already been added.
            CalendarAccountHelper.addPeriodicSyncForAuthority(account, Integer.parseInt(getString(StringRes.default_sync_interval)), Bundle.EMPTY, authority);
        } else {
            accountManager.setPassword(account, secret.toString());
        }
        if (authToken != null) {
            accountManager.setAuthToken(account, authUri.toString(), authToken.toString());
        }
        // The account syncs automatically on the app's authority. The contacts provider authority
        // is marked not syncable, so the platform never schedules a sync of that authority for
        // this account.
        ContentResolver.setSyncAutomatically(account, authority, true);
        ContentResolver.setIsSyncable(account, authority, 1);
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 0);
        Logger.info(TAG, "set sync auto");
        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
        ContactsManager cm = new ContactsManager(this, account);

        // an existing account that the server refused during discovery has no address books to add
        if (addressBooks != null) {
            for (String key : addressBooks.keySet()) {
                String label = addressBooks.getString(key);
                if ("card".equals(label)) {
                    label = SyncUtils.getProviderLabel(this, ContactsContract.AUTHORITY);
                }
                // Each found address book becomes a source. With exactly one book it is marked
                // both flags true. Otherwise the first flag is false, and the second is true only
                // when the URL was picked in the multiselect, which requires selectedNames to be
                // set. A label of card is replaced by the provider's own label.
                cm.insertSource(key, label, addressBooks.size() == 1, addressBooks.size() == 1 || selectedNames.containsKey(key));
            }
        }
        // Passes the account name and type back to the account manager request and to the caller
        // before the next steps screen starts and this activity finishes.
        this.setAccountAuthenticatorResult(intent.getExtras());
        this.setResult(RESULT_OK, intent);
        Logger.info(TAG, "finish");
        Toast.makeText(this, StringRes.account_added, Toast.LENGTH_LONG).show();
        NextStepsActivity.start(this, getString(StringRes.next_steps_title), getString(StringRes.next_steps_message, new Object[]{getString(StringRes.app_name),
                getAccountLabels(this, account)}), account);

        finish();
    }

    /**
     * Returns a human readable list of the labels of the authorities the given account syncs.
     *
     * @param context
     *         The {@link Context}.
     * @param account
     *         The {@link Account}.
     *
     * @return The labels, separated by commas and a final "and", or an empty string if there are none.
     */
    public static String getAccountLabels(Context context, Account account) {
        // Collects each authority's label, falling back to the authority string, and removes
        // duplicates. Lists of two or more are sorted before joining.
        List<String> accounts = AccountUtils.getAuthorities(account, true, true);

        List<String> titles = new ArrayList<>();

        for (String u : accounts) {
            String accountUrl = u;
            String author = AccountUtils.getAuthorityLabel(context, accountUrl);
            if (author != null) {
                accountUrl = author;
            }
            if (!titles.contains(accountUrl)) {
                titles.add(accountUrl);
            }
        }

        if (titles.size() == 0) {
            return "";
        }

        // With three labels [Tasks, Calendar, Contacts] and an and-string of and, sorting gives
        // Calendar, Contacts, Tasks and the result is Calendar, Contacts and Tasks. Two labels
        // give A and B, and one label is returned alone.
        if (titles.size() > 2) {
            Collections.sort(titles);
            return CertificateUtils.join(", ", titles.subList(0, titles.size() - 1)) + ' ' + context.getString(StringRes.and) + ' '
                    + titles.get(titles.size() - 1);
        }

        if (titles.size() > 1) {
            Collections.sort(titles);
            return titles.get(0) + ' ' + context.getString(StringRes.and) + ' ' + titles.get(1);
        }

        return titles.get(0);
    }

    /**
     * Null stays null so that checkServer can tell that discovery returned nothing. Otherwise each
     * entry is copied as a string value.
     */
    private Bundle toBundle(Map<String, String> map) {
        if (map == null) {
            return null;
        }
        Bundle b = new Bundle();
        for (String k : map.keySet()) {
            b.putString(k, map.get(k));
        }
        return b;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuRes.authenticator_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The options screen gets the current bundle and returns the edited one under request code
        // 3.
        if (item.getItemId() == IdRes.menu_options) {
            final Intent intent = new Intent(this, SetupOptionsActivity.class);
            intent.putExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES", options);
            startActivityForResult(intent, 3);
            return true;
        } else if (item.getItemId() == IdRes.menu_about) {
            final AboutDialog dialog = new AboutDialog(this);
            dialog.setDefaults();
            dialog.setContent(AboutDialog.AssetPath.of("about.html"));
            dialog.setText(AboutDialog.AboutText.of(StringRes.about_text));
            dialog.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The submit button needs a non-empty user name and no URL error shown. It listens to both the
     * user name and password fields, so typing a password re-evaluates the same rule.
     */
    private final TextWatcher enableWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            submitButton.setEnabled(!TextUtils.isEmpty(usernameEdit.getText().toString()) && (urlLayout.getError() == null));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * The {@link java.util.regex.Pattern}, that matches host names that look like an IP address with additional zeros.
     */
    private final static Pattern HOST_PATTERN = Pattern.compile("((://)?)0*([0-9]+\\.)0*([0-9]+\\.)0*([0-9]+\\.)0*([0-9]+)");

    /**
     * A {@link Runnable} that creates a {@link dns.DnsLookupTask} to resolve the host name.
     */
    private Runnable hostLookupRunnable = new Runnable() {

        // Validates the current URL and starts a DNS lookup for its host. An empty field only
        // clears the error. A null URL, a hostless URL or a parse exception shows the invalid URL
        // error and sets lookupFailed, which shortens the next retry delay from 1500 to 100 ms.
        @Override
        public void run() {
            String url = getServerUrl();
            if (url != null) {
                if (url.length() <= 0) {
                    clearError();
                    return;
                }
                try {
                    String host = URI.create(url).getHost();
                    if (host != null) {
                        // clear "lookup failed" flag
                        lookupFailed = false;
                        // reset the error display
                        clearError();
                        Logger.debug(TAG, "looking up host: " + host);
                        // call DnsLookupTask to show the lookup status to the user
                        new dns.DnsLookupTask(AuthenticatorActivity.this).execute(host);
                        return;
                    }
                }
                catch (Exception e) {
                    // fall through and show the error
                }
            }
            // show error if anything went wrong during parsing
            showError(getString(StringRes.error_invalid_url));
            lookupFailed = true;
        }
    };

    /**
     * Fix the url entered by the user so that it looks (almost) like a valid Url. It will replace user name placeholders, but won't validate the url. It will
     * also not try to load the url.
     *
     * @return The url as string, an empty string if nothing was entered, or {@code null} if no more fixing is possible.
     */
    public String getServerUrl() {
        // get the input and trim whitespace
        String result = urlEdit.getText().toString().trim();
        if (result.length() == 0) {
            return "";
        }
        // extract url from intent extra
        String urlCurrent = getIntent().getStringExtra("url");
        // Provider pattern resolution runs only when the intent did not supply a URL with a host.
        // A null result from the resolver leaves the input unchanged.
        if (urlCurrent == null || Uri.parse(urlCurrent).getHost() == null) {
            String newResult = ResourcePatternMatcher.INSTANCE.resolve(AuthenticatorActivity.this, result);
            if (newResult != null) {
                result = newResult;
            }
        }
        // check if we have a stub for a URL variable
        if (result.contains("@@@@@:")) {
            // extract the username from the text field
            String _username = usernameEdit.getText().toString().trim();
            try {
                result = result.replace("@@@@@:org.dmfs.USERNAME_LOWER:@@@@@", URLEncoder.encode(_username.toLowerCase(Locale.ENGLISH), "UTF-8"));
                result = result.replace("@@@@@:org.dmfs.USERNAME_UPPER:@@@@@", URLEncoder.encode(_username.toUpperCase(Locale.ENGLISH), "UTF-8"));
                result = result.replace("@@@@@:org.dmfs.USERNAME:@@@@@", URLEncoder.encode(_username, "UTF-8"));
                // strip the domain part
                int pos = _username.lastIndexOf('@');
                if (pos >= 0) {
                    _username = _username.substring(0, pos);
                }
                // now handle the local part as well
                result = result.replace("@@@@@:org.dmfs.USERNAME_LOCAL_LOWER:@@@@@", URLEncoder.encode(_username.toLowerCase(Locale.ENGLISH), "UTF-8"));
                result = result.replace("@@@@@:org.dmfs.USERNAME_LOCAL_UPPER:@@@@@", URLEncoder.encode(_username.toUpperCase(Locale.ENGLISH), "UTF-8"));
                result = result.replace("@@@@@:org.dmfs.USERNAME_LOCAL:@@@@@", URLEncoder.encode(_username, "UTF-8"));
            }
            catch (Exception e) {
                Logger.warnException(TAG, "could not process username", e);
            }
        }
        // add scheme if missing
        if (!result.startsWith("http://") && !result.startsWith("https://")) {
            final String scheme = sslCheckBox.isChecked() ? "https://" : "http://";
            result = scheme + result;
        }

        // accept host names and IP addresses only
        if (!result.matches("(http(s?)://)?(([a-zA-Z0-9-]+)|(([a-zA-Z0-9-]+\\.)*[a-zA-Z0-9-]+))(:\\d+)?(/.*)?") && !isIpv4Host(result) && !isIpv6Host(result)) {
            // no way to fix this URL
            return null;
        }

        try {
            URI uri = URI.create(result);
            // A URL that passed the syntax check but has no host gets the zero-stripping
            // HOST_PATTERN repair. A URL that URI.create rejects is percent-encoded instead,
            // keeping colon, slash, dot and percent literal.
            if (uri.getHost() == null) {
                // alright, the host still looks invalid, lets try again with a more relaxed pattern
                // (catches URLs like http://01.02.03.04.)
                Matcher m = HOST_PATTERN.matcher(result);
                if (m.find()) {
                    result = m.replaceFirst("$1$3$4$5$6");
                    Logger.verbose(TAG, "fixed URL: " + result);
                }
            }
        }
        catch (IllegalArgumentException e1) {
            // URL still fails to parse, try again with encoded stuff
            result = Uri.encode(result, ":/.%");
        }

        return result;
    }

    @Override
    public void onResolved(final String host, final InetAddress address) {
        final String resolvedUrl = getServerUrl();

        // show an error if the host could not be resolved and the displayed url has not changed (compare host names).
        if (address == null && !TextUtils.isEmpty(resolvedUrl) && host.equals(Uri.parse(resolvedUrl).getHost())) {
            showError(getString(StringRes.error_unknown_host));
        } else if (!TextUtils.isEmpty(resolvedUrl) && host.equals(Uri.parse(resolvedUrl).getHost())) {
            clearError();
        }
    }

    /**
     * Removing the error re-enables submit based on the user name alone, matching the rule in
     * enableWatcher.
     */
    public void clearError() {
        urlLayout.setError(null);
        submitButton.setEnabled(!TextUtils.isEmpty(usernameEdit.getText().toString()));
    }

    /**
     * Rewrites only a leading http: or https: prefix to match the checkbox. Text without a scheme
     * is left as it is, and getServerUrl adds the scheme later.
     */
    public void clickUseSsl(View view) {
        // change the protocol
        String url = urlEdit.getText().toString().trim();
        boolean useSsl = sslCheckBox.isChecked();
        if (url.startsWith("http:") && useSsl) {
            urlEdit.setText(url.replaceFirst("http:", "https:"));
        } else if (url.startsWith("https:") && !useSsl) {
            urlEdit.setText(url.replaceFirst("https:", "http:"));
        }
        // choosing a client certificate needs API >= 14 and SSL. If either condition is not met, hide the relevant controls
        aliasButton.setVisibility((useSsl && !legacyApi) ? View.VISIBLE : View.GONE);
        findViewById(IdRes.client_cert_label).setVisibility((useSsl && !legacyApi) ? View.VISIBLE : View.GONE);
        findViewById(IdRes.clear_client_cert).setVisibility((useSsl && !legacyApi) ? View.VISIBLE : View.GONE);

    }

    /**
     * Any URL error disables submit until clearError or enableWatcher enables it again.
     */
    public void showError(final String message) {
        urlLayout.setError(message);
        submitButton.setEnabled(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the prefilled URL, account name, user name, password and provider defaults from
        // the intent, builds the form, then restores or seeds state. The client certificate
        // controls are configured after the restore so the button shows a restored key alias.
        super.onCreate(savedInstanceState);

        uiHandler = new Handler();
        // Set here and not read by any code in this class.
        retryCount = 2;

        accountManager = AccountManager.get(this);

        final Intent intent = getIntent();

        url = intent.getStringExtra("url");
        accountName = intent.getStringExtra("accountname");
        username = intent.getStringExtra("username");
        password = intent.getStringExtra("password");

        // provider defaults
        final Bundle params = intent.getBundleExtra("defaults");
        if (params != null) {
            // set provider name in title
            String name = params.getString("provider_name");
            if (!TextUtils.isEmpty(name)) {
                setTitle(getString(StringRes.title_with_provider, name));
            }
        }

        // Must be computed before the restore below. A restored _accountname does not change
        // whether this is a new account.
        newAccount = (accountName == null);
        authUri = intent.getData();

        setContentView(LayoutRes.authenticator);
        TextView tv = (TextView) findViewById(IdRes.url_help_text);
        if (tv != null) {
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            //noinspection deprecation
            tv.setText(Html.fromHtml(getString(StringRes.url_help)));
        }

        urlLayout = (TextInputLayout) findViewById(IdRes.url_layout);
        urlEdit = (EditText) findViewById(IdRes.url);
        sslCheckBox = (CheckBox) findViewById(IdRes.use_ssl);
        usernameEdit = (EditText) findViewById(IdRes.username);
        passwordEdit = (EditText) findViewById(IdRes.password);

        // fill in the server url if available
        if (!TextUtils.isEmpty(url)) {
            URI u = URI.create(url);
            // The checkbox follows the given URL's scheme. URI.create throws on a malformed intent
            // URL, and getScheme returns null on a URL without a scheme.
            sslCheckBox.setChecked(u.getScheme().startsWith("https"));
            urlEdit.setText(url);
            // For existing accounts the server address and SSL choice are fixed, and only the
            // credentials can be edited.
            if (!newAccount) {
                urlEdit.setEnabled(false);
                sslCheckBox.setEnabled(false);
            }

            // hide the client certificate controls if the url is given
            ((Button) findViewById(IdRes.client_cert_button)).setVisibility(View.GONE);
            findViewById(IdRes.clear_client_cert).setVisibility(View.GONE);
            findViewById(IdRes.client_cert_label).setVisibility(View.GONE);

            // Providers that set hide_url get the whole URL area hidden. A sign-up link is shown
            // only when the intent also carries a non-empty sign_up_link.
            if (params != null && !TextUtils.isEmpty(params.getString("provider_name"))) {
                boolean hideUrl = Boolean.parseBoolean(params.getString("hide_url"));
                if (hideUrl) {
                    // optionally hide the URL for known providers
                    urlEdit.setVisibility(View.GONE);
                    findViewById(IdRes.url_label).setVisibility(View.GONE);
                    sslCheckBox.setVisibility(View.GONE);
                    findViewById(IdRes.url_help_text).setVisibility(View.GONE);
                    urlLayout.setVisibility(View.GONE);

                    TextView signup = (TextView) findViewById(IdRes.sign_up);
                    String signupUrl = intent.getStringExtra("sign_up_link");
                    if (signup != null && !TextUtils.isEmpty(signupUrl)) {
                        signup.setMovementMethod(LinkMovementMethod.getInstance());
                        //noinspection deprecation
                        signup.setText(Html.fromHtml(getString(StringRes.sign_up_html, params.getString("provider_name"), signupUrl)));
                        signup.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // copy user name & pass
        usernameEdit.setText(username);
        passwordEdit.setText(password);

        // A certificate bundled as a string resource is pinned from the start. A decoding failure
        // only logs a warning and leaves trustedCertificate null.
        String encodedCertificate = getString(StringRes.trusted_certificate);
        if (!TextUtils.isEmpty(encodedCertificate)) {
            try {
                trustedCertificate = CertificateUtils.decodeCertificate(encodedCertificate);
            }
            catch (Exception e) {
                Logger.warn(TAG, "could not decode certificate");
            }

        }

        // On recreation the saved fields replace what was read from the intent. The keys must
        // match onSaveInstanceState exactly, and the restored secret and token get this activity
        // as their new context.
        if (savedInstanceState != null) {
            urls = savedInstanceState.getStringArrayList("_urls");
            descriptions = savedInstanceState.getStringArrayList("_descriptions");
            keyAlias = savedInstanceState.getString("_alias");
            accountName = savedInstanceState.getString("_accountname");
            authUri = savedInstanceState.getParcelable("_at");
            authToken = savedInstanceState.getParcelable("_authtoken");
            hostMismatch = savedInstanceState.getBoolean("_HostMismatch");
            username = savedInstanceState.getString("_username");
            if (authToken != null) {
                authToken.setContext(this);
            }
            secret = savedInstanceState.getParcelable("_secret");
            if (secret != null) {
                secret.setContext(this);
            }
            url = savedInstanceState.getString("murl");
            readOnly = savedInstanceState.getBoolean("_ro");
            addressBooks = savedInstanceState.getBundle("_addressbooks");
            selectedNames = savedInstanceState.getBundle("absbundle");
            options = savedInstanceState.getBundle("_options");
            trustedCertificate = CertificateUtils.decodeCertificate(savedInstanceState.getString("_cert"));
            noHostnameVerification = savedInstanceState.getBoolean("_noHostVerification");
        } else {
            // On a fresh start the provider defaults bundle is reused as the options. The proxy is
            // reset to the resource default, and then overridden by a non-empty http_proxy intent
            // extra as a custom proxy.
            options = intent.getBundleExtra("defaults");
            if (options == null) {
                options = new Bundle();
            }
            options.putString("http_proxy_host", null);
            options.putString("proxy_type", getString(StringRes.default_proxy_type));

            if (intent.getStringExtra("http_proxy") != null) {
                String proxyHost = intent.getStringExtra("http_proxy");
                if (!TextUtils.isEmpty(proxyHost)) {
                    options.putString("http_proxy_host", proxyHost);
                    options.putString("proxy_type", "custom_http_proxy");
                }
            }

            // Defaults are only filled in for keys that are missing, so values from the provider
            // defaults take precedence.
            if (!options.containsKey("preemptive_auth")) {
                options.putString("preemptive_auth", getString(StringRes.default_preemptive_auth));
            }

            if (!options.containsKey("paranoid_tls")) {
                options.putString("paranoid_tls", String.valueOf(false));
            }
        }

        // if an error is shown, check the host and watch the url field
        if (urlLayout.getError() != null) {
            // immediately check the host (bypass the usual delay)
            uiHandler.postAtTime(hostLookupRunnable, uiHandler, SystemClock.uptimeMillis() + 100);
            urlEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // check for URLs beginning with "https:" and check the SSL check box
                    String url = urlEdit.getText().toString();
                    if (url.startsWith("https:")) {
                        sslCheckBox.setChecked(true);
                        aliasButton.setVisibility(legacyApi ? View.GONE : View.VISIBLE);
                        findViewById(IdRes.client_cert_label).setVisibility(legacyApi ? View.GONE : View.VISIBLE);
                        findViewById(IdRes.clear_client_cert).setVisibility(legacyApi ? View.GONE : View.VISIBLE);
                    } else if (url.startsWith("http:")) {
                        sslCheckBox.setChecked(false);
                        aliasButton.setVisibility(View.GONE);
                        findViewById(IdRes.client_cert_label).setVisibility(View.GONE);
                        findViewById(IdRes.clear_client_cert).setVisibility(View.GONE);
                    }
                    // remove pending lookup tasks
                    uiHandler.removeCallbacksAndMessages(uiHandler);
                    // try to lookup the host
                    uiHandler.postAtTime(hostLookupRunnable, uiHandler, SystemClock.uptimeMillis() + (lookupFailed ? 100 : 1500));
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }

        if (legacyApi) {
            // hide client certificate alias button and clear button
            aliasButton = ((Button) findViewById(IdRes.client_cert_button));
            aliasButton.setVisibility(View.GONE);
            findViewById(IdRes.clear_client_cert).setVisibility(View.GONE);
            findViewById(IdRes.client_cert_label).setVisibility(View.GONE);
        } else {
            aliasButton = (Button) findViewById(IdRes.client_cert_button);
            aliasButton.setText(TextUtils.isEmpty(keyAlias) ? getString(StringRes.select_certificate) : keyAlias);
            clearButton = (ImageButton) findViewById(IdRes.clear_client_cert);
            clearButton.setEnabled(!TextUtils.isEmpty(keyAlias));
            // Dropping the certificate only clears keyAlias. A secret already built in onOkClick
            // is rebuilt on the next submit.
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.verbose(TAG, "on drop");
                    keyAlias = null;
                    ((Button) findViewById(IdRes.client_cert_button)).setText(StringRes.select_certificate);
                    clearButton.setEnabled(false);
                }
            });
        }

        submitButton = findViewById(IdRes.ok_button);
        // enable the button only if a user name is present
        submitButton.setEnabled(!TextUtils.isEmpty(usernameEdit.getText().toString()));

        usernameEdit.addTextChangedListener(enableWatcher);
        passwordEdit.addTextChangedListener(enableWatcher);

        TextView noteText = (TextView) findViewById(IdRes.note);
        if (noteText != null) {
            noteText.setMovementMethod(LinkMovementMethod.getInstance());
        }

    }

    /**
     * Returns 0 for ids without an error message, namely progress and certificate. onCreateDialog
     * never asks for those.
     */
    private int getErrorMessageRes(int dialog) {
        int retVal = 0;

        switch (dialog) {
            case DIALOG_PROTOCOL_ERROR:
                retVal = StringRes.error_protocol;
                break;
            case DIALOG_AUTHENTICATION_ERROR:
                retVal = StringRes.error_authentication;
                break;
            case DIALOG_CONNECTION_ERROR:
                retVal = StringRes.error_connection;
                break;
            case DIALOG_URL_ERROR:
                retVal = StringRes.error_url;
                break;
            case DIALOG_PROTOCOL_ERROR_ICLOUD:
                retVal = StringRes.error_icloud;
                break;
        }

        return retVal;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_PROTOCOL_ERROR:
            case DIALOG_AUTHENTICATION_ERROR:
            case DIALOG_CONNECTION_ERROR:
            case DIALOG_URL_ERROR: {
                // The neutral button reads the setup log written during checkServer and offers it
                // as a bug notification with a send button. A missing log file only prints the
                // stack trace.
                return new AlertDialog.Builder(this).setTitle(getString(StringRes.error_title)).setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(getErrorMessageRes(id)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setNeutralButton(StringRes.send_log, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    InputStream is = Logger.openLogFileInput(AuthenticatorActivity.this, "1-setup.log");
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    // Copies the log in 64 KiB chunks. read returns -1 at end of
                                    // stream, which ends the loop.
                                    byte[] buffer = new byte[65536];
                                    int count = is.read(buffer, 0, 65536);
                                    while (count > 0) {
                                        baos.write(buffer, 0, count);
                                        count = is.read(buffer, 0, 65536);
                                    }
                                    is.close();
                                    BugNotification.Builder builder = new BugNotification.Builder(AuthenticatorActivity.this);
                                    builder.setTitle("Log " + "1-setup.log");
                                    builder.setMessage(baos.toString());
                                    builder.setForceEnable(true);
                                    builder.setShowSendButton(true);
                                    builder.display(false);
                                }
                                catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                                catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).create();
            }
            case DIALOG_PROTOCOL_ERROR_ICLOUD: {
                // This message is rendered from HTML in its own TextView so that links in it are
                // clickable. The padding is 8 dp converted to pixels, for example 16 px at density
                // 2.0.
                TextView message = new TextView(this);
                //noinspection deprecation
                message.setText(Html.fromHtml(getString(getErrorMessageRes(id))));
                message.setMovementMethod(LinkMovementMethod.getInstance());
                int density = (int) (getResources().getDisplayMetrics().density * 8f);
                message.setPadding(density, density, density, density);
                return new AlertDialog.Builder(this).setTitle(getString(StringRes.error_title)).setIcon(android.R.drawable.ic_dialog_alert).setView(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setNeutralButton(StringRes.send_log, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    InputStream is = Logger.openLogFileInput(AuthenticatorActivity.this, "1-setup.log");
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    byte[] buffer = new byte[65536];
                                    int count = is.read(buffer, 0, 65536);
                                    while (count > 0) {
                                        baos.write(buffer, 0, count);
                                        count = is.read(buffer, 0, 65536);
                                    }
                                    is.close();
                                    BugNotification.Builder builder = new BugNotification.Builder(AuthenticatorActivity.this);
                                    builder.setTitle("Log " + "1-setup.log");
                                    builder.setMessage(baos.toString());
                                    builder.setForceEnable(true);
                                    builder.setShowSendButton(true);
                                    builder.display(false);
                                }
                                catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                                catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).create();
            }
            case DIALOG_PROGRESS: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(StringRes.progress_checking));
                dialog.setIndeterminate(true);
                // Cancelling the check stops the worker and closes the whole setup screen, not
                // just the dialog.
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (workerThread != null) {
                            workerThread.interrupt();
                            finish();
                        }
                    }
                });
                return dialog;
            }
            case DIALOG_CERTIFICATE: {
                // The dialog is removed and re-created by showCertificateDialog, so the text
                // always reflects the latest serverCertificate.
                final String msg = serverCertificate != null ?
                        describeCertificate(serverCertificate) :
                        "Could not retrieve certificate.";
                return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(StringRes.certificate_title))
                        .setMessage(getString(StringRes.certificate_message) + msg).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeDialog(DIALOG_CERTIFICATE);
                                showDialog(DIALOG_PROGRESS);
                                // Accepting pins the certificate in the saved trust store, then
                                // tests whether its names match the URL host with the default
                                // verifier. A match keeps the earlier mismatch state, and a failed
                                // match disables host name checks. Store errors are only printed,
                                // and the check is rerun in either case.
                                trustedCertificate = serverCertificate;
                                try {
                                    // try to trust the server certificate explicitly, the retry
                                    trustedCertificate = serverCertificate;
                                    CertificateTrustManager trustManager = new CertificateTrustManager(AuthenticatorActivity.this);
                                    trustManager.addCertificate(serverCertificate).save();
                                    try {
                                        // does the pinned certificate match the server name?
                                        TlsSocketFactory.defaultVerifier.verify(Uri.parse(getServerUrl()).getHost(), serverCertificate);
                                        // yes
                                        noHostnameVerification = hostMismatch;
                                    }
                                    catch (SSLException e) {
                                        // no, disable host name verification
                                        noHostnameVerification = true;
                                    }

                                }
                                catch (KeyStoreException e) {
                                    e.printStackTrace();
                                }
                                catch (NoSuchAlgorithmException e) {
                                    e.printStackTrace();
                                }
                                catch (CertificateException e) {
                                    e.printStackTrace();
                                }
                                catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                                catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // Reruns discovery with the fields stored by onOkClick. The new
                                // client loads the updated trust store and the current
                                // noHostnameVerification.
                                checkServer(url, username, password);
                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
            }
            default:
                return null;
        }
    }

    /**
     * Drops any progress or stale certificate dialog before showing a fresh one. Exceptions are
     * swallowed, for example when the activity is already finishing.
     */
    private void showCertificateDialog() {
        try {
            removeDialog(DIALOG_PROGRESS);
            removeDialog(DIALOG_CERTIFICATE);
            showDialog(DIALOG_CERTIFICATE);
        }
        catch (Exception e) {
            // ignore
        }
    }

    /**
     * Builds the text Subject CN, Issuer CN and SHA1 fingerprint, separated by blank lines. A null
     * certificate gives an empty string.
     */
    private String describeCertificate(X509Certificate c) {
        if (c == null) {
            return "";
        } else {
            return getString(StringRes.certificate_subject) + getCommonName(c.getSubjectX500Principal()) + "\n\n" + getString(StringRes.certificate_issuer) +
                    getCommonName(c.getIssuerX500Principal()) +
                    "\n\n" + getString(StringRes.certificate_fingerprint) + getSha1Fingerprint(c);
        }
    }

    /**
     * Get the SHA1 fingerprint of a certificate.
     *
     * @param certificate
     *         The certificate
     *
     * @return The fingerprint
     */
    private String getSha1Fingerprint(X509Certificate certificate) {
        // Colon-separated hex of the SHA1 digest of the encoded certificate. Any failure leaves
        // the empty string.
        String fingerprint = "";
        try {
            fingerprint = CertificateUtils.toHex(":", CertificateUtils.digest("SHA1", certificate.getEncoded()));
        }
        catch (Exception e) {
        }
        return fingerprint;
    }

    /**
     * Return the "common name" in a X500Principal.
     *
     * @param x500Principal
     *         The X500Principal with the common name
     *
     * @return The common name
     */
    private String getCommonName(X500Principal x500Principal) {
        // Splits the principal name on commas and appends the value of every part starting with
        // CN=, cn= or Cn=. For CN=h,O=org the result is h. A name without such a part gives an
        // empty string.
        String pattern = "CN=";
        String n = x500Principal.getName();
        String[] parts = n.split(",");
        String result = "";
        for (String s : parts) {
            if (s.startsWith(pattern) || s.startsWith("cn=") || s.startsWith("Cn=")) {
                result += s.substring(pattern.length());
            }
        }
        return result;
    }

    /**
     * New accounts take the URL and user name from the form, while existing accounts keep the ones
     * given by the intent. The password is always taken from the form. The secret type then
     * follows the URL and the intent's token type.
     */
    public void onOkClick(View v) {
        if (newAccount) {
            String _url = getServerUrl();
            if (_url == null) {
                Logger.verbose(TAG, "invalid url: " + _url);
                showDialog(DIALOG_URL_ERROR);
                return;
            }
            url = _url;
            username = usernameEdit.getText().toString().trim();
        }
        password = passwordEdit.getText().toString();
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(url)) {
            showDialog(DIALOG_PROGRESS);
            // This host always gets the mmeauthtoken token type with plain credentials and no
            // realm, whatever the intent asked for.
            if (url.startsWith("https://contacts.icloud.com")) {
                authUri = Uri.parse("mmeauthtoken:");
                secret = new UserCredentialsSecret(this, username, password, null);
            } else {
                if (Build.VERSION.SDK_INT >= 14) {
                    // A password: token type builds a credentials secret, and any other type
                    // builds a client certificate secret with the current keyAlias. In both cases
                    // the realm comes from the URI fragment parsed as a query. The intent data
                    // must not be null here.
                    authUri = getIntent().getData();
                    if (authUri.toString().startsWith("password:")) {
                        QueryParser qp = new QueryParser(authUri.getFragment());
                        secret = new UserCredentialsSecret(this, username, password, qp.get("realm"));
                    } else {
                        QueryParser qp = new QueryParser(authUri.getFragment());
                        secret = new ClientCertSecret(this, username, password, keyAlias, qp.get("realm"));
                    }
                } else {
                    // use a plain password URI
                    authUri = Uri.parse("password:");
                    QueryParser qp = new QueryParser(authUri.getFragment());
                    secret = new UserCredentialsSecret(this, username, password, qp.get("realm"));
                }

            }
            Logger.verbose(TAG, "checking url " + url);
            checkServer(url, username, password);
        }
    }

    public void onPickClientCert(View view) {
        String url = getServerUrl();
        final String host;
        final int port;

        // The previous alias is cleared before the picker opens, so cancelling the picker leaves
        // no alias selected.
        keyAlias = null;
        if (url != null) {
            Uri uri = Uri.parse(url);
            host = uri.getHost();
            port = uri.getPort();
        } else {
            host = null;
            port = -1;
        }

        // The URL's host and port are passed as hints to the system picker. A missing URL passes a
        // null host and port -1. Only RSA and DSA keys are offered. The button update is posted to
        // the UI handler.
        KeyChain.choosePrivateKeyAlias(this, new KeyChainAliasCallback() {
            @Override
            public void alias(String alias) {
                keyAlias = alias;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        aliasButton.setText(TextUtils.isEmpty(keyAlias) ? getString(StringRes.select_certificate) : keyAlias);
                        clearButton.setEnabled(!TextUtils.isEmpty(keyAlias));
                    }
                });
            }
        }, new String[]{"RSA", "DSA"}, null, host, port, null);
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // Makes links in the four plain error messages clickable each time the dialog is shown.
        if (id == DIALOG_PROTOCOL_ERROR || id == DIALOG_AUTHENTICATION_ERROR || id == DIALOG_CONNECTION_ERROR || id == DIALOG_URL_ERROR) {
            TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
            if (messageView != null) {
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
                messageView.setLinksClickable(true);
            }
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every field that onCreate restores is written under the same key. _cert is written only
        // when a certificate is pinned.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putStringArrayList("_urls", urls);
        savedInstanceState.putStringArrayList("_descriptions", descriptions);
        savedInstanceState.putString("murl", url);
        savedInstanceState.putString("_alias", keyAlias);
        savedInstanceState.putString("_accountname", accountName);
        savedInstanceState.putParcelable("_at", authUri);
        savedInstanceState.putParcelable("_secret", secret);
        savedInstanceState.putParcelable("_authtoken", authToken);
        savedInstanceState.putBoolean("_ro", readOnly);
        savedInstanceState.putBundle("_addressbooks", addressBooks);
        savedInstanceState.putBundle("absbundle", selectedNames);
        savedInstanceState.putBoolean("_noHostVerification", noHostnameVerification);
        savedInstanceState.putBundle("_options", options);
        savedInstanceState.putBoolean("_HostMismatch", hostMismatch);
        savedInstanceState.putString("_username", username);
        if (trustedCertificate != null) {
            savedInstanceState.putString("_cert", CertificateUtils.encodeCertificate(trustedCertificate));
        }
    }

    @Override
    public void startActivity(Intent intent) {
        Uri u = intent.getData();
        // Intents for asset: URIs, for example links in the help texts, are limited to this app's
        // own package so that another app cannot handle them.
        if (u != null && "asset".equals(u.getScheme())) {
            intent.setPackage(getPackageName());
        }

        super.startActivity(intent);
    }

    @SuppressLint("NewApi")
    @Override
    public void startActivity(Intent intent, Bundle options) {
        Uri u = intent.getData();
        if (u != null && "asset".equals(u.getScheme())) {
            intent.setPackage(getPackageName());
        }

        super.startActivity(intent, options);
    }

    /**
     * True when no required header is configured, or when the client already has the header.
     * Otherwise the header is checked once more only while discovery is active, and the result is
     * false in all remaining cases.
     */
    public boolean hasRequiredHeader(DavClient dc) {
        // should I test presence of required header
        String header = getString(StringRes.required_header);

        if (TextUtils.isEmpty(header)) {
            return true;
        } else {
            // check whether the required header is present
            if (dc.getResponseHeader(header) != null) {
                return true;
            } else if (dc.isDiscoveryActive()) {
                return dc.getResponseHeader(header) != null;
            }
        }

        return false;
    }

    // dismiss progress dialog if present
    private void dismissProgressDialog() {
        try {
            removeDialog(DIALOG_PROGRESS);
        }
        catch (Exception e) {
            // ignore
        }
    }

    // show or replace connection error dialog
    private void showConnectionErrorDialog() {
        try {
            removeDialog(DIALOG_PROGRESS);
            showDialog(DIALOG_CONNECTION_ERROR);
        }
        catch (Exception e) {
            // ignore
        }
    }

    // show or replace protocol error dialog
    private void showProtocolErrorDialog() {
        try {
            removeDialog(DIALOG_PROGRESS);
            showDialog(DIALOG_PROTOCOL_ERROR);
        }
        catch (Exception e) {
            // ignore
        }
    }

    // show or replace authentication error dialog
    private void showUnauthorizedDialog() {
        // For an existing account an authentication failure is not shown. finishLogin stores the
        // new password instead. For new accounts a URL on the special provider host gets its own
        // HTML message, and every other URL gets the generic authentication error.
        try {
            removeDialog(DIALOG_PROGRESS);
            Logger.info(TAG, "unauthorized");
            if (!newAccount) {
                // don't show an error message for already existing accounts, just finish login immediately
                finishLogin();
            } else if (url != null && url.contains("contacts.icloud.com")) {
                showDialog(DIALOG_PROTOCOL_ERROR_ICLOUD);
            } else {
                showDialog(DIALOG_AUTHENTICATION_ERROR);
            }
        }
        catch (Exception e) {
            // ignore
        }
    }
}
