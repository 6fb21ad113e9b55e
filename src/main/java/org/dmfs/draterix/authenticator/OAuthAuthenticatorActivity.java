/*
 * Adds or re-authenticates an account through an OAuth2 login shown in a WebView, then finds a DAV
 * address book and stores the account. onCreate builds an OAuth2 request from the "auth" URI in
 * the intent's "defaults" bundle and loads its first page. OAuthWebViewClient passes redirect URLs
 * back to the request until it returns null. startOAuthLogin then runs on a worker thread: it
 * builds an OAuth2Secret from the refresh token, configures a DavClient with it and lists address
 * books. selectAddressBook and startDavDiscovery pick one and check DAV support, and finishLogin
 * writes the account. Worker results reach the UI thread only through uiHandler, and the shared
 * fields survive recreation through onSaveInstanceState.
 */
package org.dmfs.draterix.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import errors.AuthFailureException;
import errors.ProcessingException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.security.auth.x500.X500Principal;

import auth.AuthMethodProvider;
import auth.SecretStore;
import auth.WebViewProxySetter;

import oauth2error.OAuth2Exception;
import oauth2error.OAuth2ProtocolException;

import httpauth.HttpClientAuthenticator;

import logging.Logger;

import org.apache.http.client.ClientProtocolException;
import org.dmfs.android.authenticator.OAuth2;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.nextsteps.NextStepsActivity;
import org.dmfs.caldav.authenticator.GetAccountNameActivity;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;

import oauth2.OAuth2Request;

import sync.adapter.CalendarAccountHelper;

import res.R;

import util.CertificateUtils;

import app.dav2.CertificateHandler;
import app.dav2.DavClient;

import app.contacts.ContactsManager;

/**
 * Adds or re-authenticates a DrateRix account through an OAuth2 login in a WebView. It then
 * discovers address books and stores the account. Dialog ids: 1 progress, 2 connection error, 3
 * login failed, 4 unauthorized, 5 untrusted certificate, 6 TLS error.
 */
public class OAuthAuthenticatorActivity extends AccountAuthenticatorActivity
{

	/**
	 * Log tag passed to every Logger call in this activity.
	 */
	private final static String TAG = "org.dmfs.draterix.authenticator.AuthenticatorActivity";

	/**
	 * Set in onCreate; hasAccount and finishLogin depend on it, so neither may run before
	 * onCreate.
	 */
	private AccountManager accountManager;
	/**
	 * Thread most recently started by startDavDiscovery or startOAuthLogin. The progress dialog's
	 * cancel listener interrupts it and finishes the activity; while it is null, cancelling only
	 * dismisses the dialog.
	 */
	private Thread worker = null;
	/**
	 * Built when the activity is constructed, so it is bound to the main looper. Runnables posted
	 * from worker threads therefore touch dialogs and start activities on the UI thread.
	 */
	private Handler uiHandler = new Handler();

	/**
	 * Starts as the intent's "account" extra. It is then replaced by the chosen address book's
	 * display name, the DAV principal, a configured default, or the name returned by
	 * GetAccountNameActivity.
	 */
	private String accountName;
	/**
	 * Holds the intent's "url" extra, which is the start URL given to startOAuthLogin. Once an
	 * address book is chosen it holds that book's URL, which finishLogin stores as "URL" and
	 * "address_book_url".
	 */
	private String url;
	/**
	 * Computed from ACL privileges in startDavDiscovery for new accounts, then OR'ed with the "rw"
	 * result of the name screen.
	 */
	private boolean readOnly;
	/**
	 * Read from config_read_only; finishLogin ORs it with readOnly into the "RO" user data.
	 */
	private boolean readOnlyOverride; // mirrors the option for restricting

	// readonly accounts

	// indicates that the account is newly created (no settings available yet)
	private boolean isNewAccount;
	/**
	 * Parsed from defaults "auth". Its string form selects the SecretStore token type and is
	 * stored as "authtoken_type"; its scheme-specific part goes into the OAuth2Secret.
	 */
	private Uri authUri;
	/**
	 * Only carried through instance state here; after a restore, setContext reattaches it to this
	 * activity.
	 */
	private AuthToken authToken;
	/**
	 * Assigned by startOAuthLogin or restored from state. startDavDiscovery authenticates with it,
	 * and finishLogin stores its string form as the account password.
	 */
	private StoredSecret secret;
	private final static Pattern HOSTNAME_PATTERN = Pattern.compile("((://)?)0*([0-9]+\\.)0*([0-9]\\.)0*([0-9]\\.)0*([0-9])");
	
	/**
	 * Maps each address book URL to its display name, as returned by findAddressBooks through
	 * toBundle. It is null when nothing was returned.
	 */
	private Bundle addressBooks;
	/**
	 * Holds "proxy_type" and "http_proxy_host" for AuthenticatorActivity.getProxy. finishLogin
	 * also uses this same bundle as the new account's user data.
	 */
	private Bundle options;
	private WebView webView;
	/**
	 * Built in onCreate. authorize(null) yields the first page; authorize(redirectUrl) advances
	 * the flow, and a null result means it is complete.
	 */
	private OAuth2Request oauth;
	private String redirectPrefix;
	/**
	 * Chooses the retry after a certificate is accepted in dialog 5: 2 reruns startOAuthLogin, and
	 * any other value reruns startDavDiscovery.
	 */
	private int loginMode = 2;

	/**
	 * Extra server certificate added to every DavClient built here and stored as "CERT". It comes
	 * from config_trust_certificate, saved state, or an accepted pendingCertificate.
	 */
	private X509Certificate certificate = null;
	/**
	 * Certificate that dialog 5 describes; it is copied into certificate when the user answers
	 * yes.
	 */
	private X509Certificate pendingCertificate;

	/**
	 * Parallel to the names list passed to MultiselectActivity; entry i of summaries and urls
	 * belongs to choice i.
	 */
	private ArrayList<String> summaries = new ArrayList<String>();
	/**
	 * The chooser returns an index in "key", and onActivityResult maps it back to a URL through
	 * this list.
	 */
	private ArrayList<String> urls = new ArrayList<String>();

	/**
	 * Linear scan using exact, case-sensitive name equality within the given account type.
	 */
	private boolean hasAccount(String accountName, String accountType)
	{
		for (Account acc : accountManager.getAccountsByType(accountType))
		{
			if (acc.name.equals(accountName))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops the progress dialog, then shows the 401 message, which getErrorMessageId maps from id
	 * 4.
	 */
	private void showAuthErrorDialog()
	{
		try {
			removeDialog(1);
			showDialog(4);
		} catch(Exception e){}
	}

	private void hideProgressDialog()
	{
		try {
			removeDialog(1);
		} catch (Exception e){}
	}

	private void showConnectionErrorDialog()
	{
		try {
			removeDialog(1);
			showDialog(2);
		} catch (Exception e){}
	}

	/**
	 * Returns the SHA1 digest of the DER encoding joined with ":", or "" if encoding or hashing
	 * throws.
	 */
	private String getFingerprint(X509Certificate cert)
	{
		String result = "";
		try
		{
			result = CertificateUtils.join(":", CertificateUtils.digest("SHA1", cert.getEncoded()));
		}
		catch (Exception e)
		{
			// nop
		}
		return result;
	}

	/**
	 * Builds subject CN, issuer CN and fingerprint, separated by blank lines; a null certificate
	 * yields "".
	 */
	private String getCertificateDescription(X509Certificate cert)
	{
		return cert != null ? (getString(R.string.subject_) + getCommonName(cert.getSubjectX500Principal()) + "\n\n" + getString(R.string.issuer_)
				+ getCommonName(cert.getIssuerX500Principal()) + "\n\n" + getString(R.string.fingerprint_) + getFingerprint(cert)) : "";
	}

	/**
	 * Splits the principal's name on commas and appends the value of each part starting with CN=,
	 * cn= or Cn=. For example, "CN=example.org,O=Org" gives "example.org".
	 */
	private String getCommonName(X500Principal p)
	{
		String cnPrefix = "CN=";
		String key = p.getName();
		String[] kv = key.split(",");
		String cn = "";
		for (String s : kv)
		{
			if (s.startsWith(cnPrefix) || s.startsWith("cn=") || s.startsWith("Cn="))
			{
				cn += s.substring(3);
			}
		}
		return cn;
	}

	/**
	 * Message resource for each alert dialog id. Any other id, including 5 (which builds its own
	 * text), gives 0.
	 */
	private int getErrorMessageId(int dialogId)
	{
		switch (dialogId)
		{
			case 2:

				return R.string.login_error_oauth;

			case 3:

				return R.string.login_failed;

			case 4:

				return R.string.login_failed_code_401;

			case 6:

				return R.string.login_failed_tls_error;

			default:

				return 0;
		}
	}

	/**
	 * Called on the UI thread once discovery succeeds. It either asks for an account name (request
	 * 1) or finishes directly.
	 */
	private void onLoginSucceeded()
	{
		removeDialog(1);
		Logger.info(TAG, "login succeded");

		// parseBoolean returns true only for "true" in any case, so any other config value sends
		// the user to the name screen.
		boolean noName = Boolean.parseBoolean(getString(R.string.config_auto_account_name));

		if (!noName)
		{
			// go to the account name select activity
			Intent i = new Intent(getBaseContext(), GetAccountNameActivity.class);
			i.putExtra("aname", accountName);
			i.putExtra("atype", getString(R.string.account_type));
			i.putExtra("rw", readOnly);
			// Both "rw" and "romessage" carry readOnly; the screen's "rw" result is OR'ed back in
			// onActivityResult.
			i.putExtra("romessage", readOnly);

			startActivityForResult(i, 1);
		}
		else if (hasAccount(accountName, getString(R.string.account_type)))
		{
			// With automatic naming, a duplicate name ends the activity without setting a result.
			Toast.makeText(this, "Account already exists", Toast.LENGTH_LONG).show();
			finish();
		}
		else
		{
			finishLogin();
		}
	}

	/**
	 * Copies each entry as a string. A null map returns null, which startOAuthLogin treats as "no
	 * address books".
	 */
	private Bundle toBundle(Map<String, String> map)
	{
		if (map == null)
		{
			return null;
		}

		Bundle b = new Bundle();

		for (String k : map.keySet())
		{
			b.putString(k, map.get(k));
		}
		return b;
	}

	/**
	 * Expects addressBooks to be non-null and non-empty; startOAuthLogin returns before posting
	 * this call otherwise.
	 */
	private void selectAddressBook()
	{
		if (addressBooks.size() > 1)
		{
			// show a select activity
			removeDialog(1);
			Intent i = new Intent(getBaseContext(), MultiselectActivity.class);
			i.putExtra("title", getString(R.string.select_address_book));
			i.putExtra("back", getString(R.string.edit));
			i.putExtra("next", "");
			i.putExtra("multiselect", false);
			i.putExtra("allowmodify", false);
			i.putExtra("editcolor", false);
			i.putExtra("showsummary", true);
			i.putExtra("showcolors", false);
			i.putExtra("minsel", 1);

			ArrayList<String> names = new ArrayList<String>();

			// Both lists are cleared and refilled in this call's key order, so their indexes match
			// the names sent to the chooser.
			urls.clear();
			summaries.clear();

			for (String key : addressBooks.keySet())
			{
				names.add((String) addressBooks.getString(key));
				try
				{
					summaries.add(new URI(key).getPath());
				}
				catch (URISyntaxException e)
				{
					summaries.add(key);
				}
				urls.add(key);
			}

			i.putStringArrayListExtra("names", names);
			i.putStringArrayListExtra("summaries", summaries);

			startActivityForResult(i, 2);
		}
		else
		{
			// there is only one, so use it
			url = (String) addressBooks.keySet().toArray(new String[1])[0];
			accountName = addressBooks.getString(url);

			startDavDiscovery(url);
		}

	}

	/**
	 * A ProcessingException during discovery leads here. An existing account still goes on to
	 * finishLogin, which stores the new secret as its password; a new account shows dialog 3.
	 */
	private void onUnauthorized()
	{
		try {
			removeDialog(1);
			Logger.info(TAG, "unauthorized");

			if (!isNewAccount)
			{
				finishLogin();
			}
			else
			{
				showDialog(3);
			}
		} catch (Exception e){
			// nop
		}
	}

	/**
	 * Checks DAV support with the OAuth secret on a worker thread. Success posts onLoginSucceeded,
	 * missing support posts dialog 4, and errors post dialog 2 or onUnauthorized.
	 */
	public void startDavDiscovery(final String webfinger)
	{
		worker = new Thread()
		{
			@Override
			public void run()
			{
				DavClient dav = new DavClient(webfinger);

				dav.setProxy(AuthenticatorActivity.getProxy(OAuthAuthenticatorActivity.this, options));

				if (certificate != null)
				{
					dav.addServerCertificate(certificate);
				}

				String userAgent = getString(R.string.config_user_agent);
				if (!TextUtils.isEmpty(userAgent))
				{
					// The CertificateHandler is attached only together with a non-empty configured
					// user agent.
					dav.setUserAgent(userAgent, new CertificateHandler(OAuthAuthenticatorActivity.this));
				}

				try
				{
					// add oauth: the client sends the token of the secret, as in startOAuthLogin
					HttpClientAuthenticator authenticator = ((AuthMethodProvider) SecretStore.forTokenType(OAuthAuthenticatorActivity.this, authUri.toString()).getSyncAuthenticatorForSecret(
							OAuthAuthenticatorActivity.this, secret)).httpAuthenticator(OAuthAuthenticatorActivity.this);
					dav.configureClient(authenticator);
					dav.setAuthSchemeFactory(authenticator.getAuthSchemeFactory(), true);

					// detectDavSupport runs first, so hasRequiredSupport can read headers from
					// that response.
					if (dav.detectDavSupport() && hasRequiredSupport(dav))
					{
						if (isNewAccount)
						{
							// A name already set by the intent or the chosen address book is kept.
							// Otherwise the trimmed principal is used, then the configured default
							// name.
							if (accountName == null)
							{
								accountName = dav.getPrincipal();

								if (accountName != null)
								{
									accountName = accountName.trim();
								}
								else
								{
									accountName = getString(R.string.config_default_calendar_name);
								}
							}

							// account is read only if there is READ but no
							// WRITE permission
							readOnly = dav.supportsAccessControl() && dav.isPropertyAllowed("read") && !dav.isPropertyAllowed("write-content")
									&& !dav.isPropertyAllowed("write") && !dav.isPropertyAllowed("write-acl") && !dav.isPropertyAllowed("all");
						}

						uiHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								onLoginSucceeded();
							}
						});
					}
					else
					{
						uiHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								showAuthErrorDialog();
							}
						});
					}
				}
				catch (ClientProtocolException e)
				{
					Logger.info(TAG, e.toString());
					uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showConnectionErrorDialog();
						}
					});
				}
				catch (ProcessingException e)
				{
					uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							onUnauthorized();
						}
					});
				}
				catch (SSLException e)
				{
					Logger.info(TAG, e.toString());
					uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showConnectionErrorDialog();
						}
					});
				}
				catch (Exception e)
				{
					Logger.info(TAG, e.toString());
					e.printStackTrace();
					uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showConnectionErrorDialog();
						}
					});
				}
			}
		};
		worker.start();
	}

	/**
	 * Check whether the other end supports all required features.
	 * 
	 * @param dav
	 * @return if {@code DAV} support is there
	 */
	public boolean hasRequiredSupport(DavClient dav) throws IOException, AuthFailureException, ProcessingException
	{
		// The config value names a response header that must be present. An empty value means
		// nothing is required.
		String required = getString(R.string.config_required_dav_support);
		if (TextUtils.isEmpty(required))
		{
			// no required features
			return true;
		}
		else
		{
			if (dav.getResponseHeader(required) != null)
			{
				// supported!
				return true;
			}
			else if (dav.detectDavSupport())
			{
				if (dav.getResponseHeader(required) != null)
				{
					// supported!
					return true;
				}
			}
		}

		// not supported
		return false;

	}

	/**
	 * A new account gets a contacts settings row, user data, a password and a periodic sync. An
	 * existing one only gets its password replaced. Both then get sync flags, a contact source and
	 * a result.
	 */
	protected void finishLogin()
	{
		Logger.info(TAG, "finishLogin()");
		final String accountType = getString(R.string.account_type);
		final String authority = getString(R.string.authority);

		final Account account = new Account(accountName, accountType);
		Logger.info(TAG, "account created");
		if (isNewAccount)
		{
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Settings.ACCOUNT_NAME, accountName);
			values.put(ContactsContract.Settings.ACCOUNT_TYPE, accountType);
			values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
			values.put(ContactsContract.Settings.SHOULD_SYNC, 1);
			getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, values);

			// The options bundle itself is filled, so the proxy keys go into the account with the
			// rest, and options carries these keys from here on.
			Bundle userdata = options;

			userdata.putString("URL", url);
			userdata.putString("address_book_url", url);
			userdata.putString("USER", "");
			userdata.putString("RO", Boolean.toString(readOnly || readOnlyOverride));
			// 86400000 ms is 24 hours, the same interval passed to addPeriodicSyncForAuthority.
			userdata.putString("SYNCINTERVAL", "86400000");
			userdata.putString("sync_im", "true");
			userdata.putString("sync_relations", "true");
			userdata.putString("socket_timeout", getString(R.string.config_socket_timeout));
			userdata.putString("sync_phonetic_names", "true");
			userdata.putString("authtoken_type", authUri.toString());

			if (certificate != null)
			{
				userdata.putString("CERT", CertificateUtils.encode(certificate));
			}

			userdata.putString("USER", "");
			userdata.putString("group_type", getString(R.string.group_type));
			userdata.putString("PREEMPTIVEAUTH", "true");
			Logger.info(TAG, "add account");
			userdata.putString("PERIODICSYNC", "true");
			accountManager.addAccountExplicitly(account, secret.toString(), userdata);

			accountManager.setUserData(account, "URL", url);
			accountManager.setUserData(account, "USER", "");
			accountManager.setUserData(account, "RO", Boolean.toString(readOnly || readOnlyOverride));
			accountManager.setUserData(account, "SYNCINTERVAL", "86400000");
			accountManager.setUserData(account, "sync_im", "true");
			accountManager.setUserData(account, "sync_relations", "true");
			accountManager.setUserData(account, "socket_timeout", getString(R.string.config_socket_timeout));
			accountManager.setUserData(account, "sync_phonetic_names", "true");
			accountManager.setUserData(account, "authtoken_type", authUri.toString());

			if (certificate != null)
			{
				final String certString = CertificateUtils.encode(certificate);
				accountManager.setUserData(account, "CERT", certString);
			}

			accountManager.setUserData(account, "USER", "");
			accountManager.setUserData(account, "PREEMPTIVEAUTH", "true");
			Logger.info(TAG, "add account");
			accountManager.setUserData(account, "PERIODICSYNC", "true");

			// store proxy settings
			accountManager.setUserData(account, "proxy_type", options.getString("proxy_type"));
			accountManager.setUserData(account, "http_proxy_host", options.getString("http_proxy_host"));

			// save password
			accountManager.setPassword(account, secret.toString());

			CalendarAccountHelper.addPeriodicSyncForAuthority(account, 86400000L, Bundle.EMPTY, authority);
		}
		else
		{
			// Re-authentication of an existing account stores only the new secret.
			accountManager.setPassword(account, secret.toString());
		}
		ContentResolver.setSyncAutomatically(account, authority, true);
		ContentResolver.setIsSyncable(account, authority, 1);
		// The app's own authority is made syncable and automatic, while the platform contacts
		// authority is set to not syncable for this account.
		ContentResolver.setIsSyncable(account, "com.android.contacts", 0);
		Logger.info(TAG, "set sync auto");
		final Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);

		// set up the contact source
		ContactsManager cm = new ContactsManager(this, account);
		cm.insertSource(url, accountName, true, true);

		// Hands the name and type back to the AccountManager caller before the activity finishes.
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
		Logger.info(TAG, "finish");

		Toast.makeText(this, R.string.added_address_book, Toast.LENGTH_LONG).show();

		NextStepsActivity.start(this, getString(R.string.next_add_calendar), getString(R.string.next_add_calendar_description, getString(R.string.calendar),
				AuthenticatorActivity.getAccountLabels(this, account)), account);

		finish();
	}

	/**
	 * Runs after authorize has returned null, so oauth holds a refresh token. It builds the secret
	 * and lists address books under the start URL's path.
	 */
	public void startOAuthLogin(final String webfinger)
	{

		worker = new Thread()
		{
			@Override
			public void run()
			{
				DavClient dav = new DavClient(webfinger);
				oauth.setProxy(AuthenticatorActivity.getProxy(OAuthAuthenticatorActivity.this, options));
				dav.setProxy(AuthenticatorActivity.getProxy(OAuthAuthenticatorActivity.this, options));

				if (certificate != null)
				{
					dav.addServerCertificate(certificate);
				}

				String userAgent = getString(R.string.config_user_agent);
				if (!TextUtils.isEmpty(userAgent))
				{
					dav.setUserAgent(userAgent, new CertificateHandler(OAuthAuthenticatorActivity.this));
				}

				try
				{
					// Stored in the shared field before discovery, so later startDavDiscovery and
					// finishLogin calls use this secret.
					secret = new OAuth2Secret(OAuthAuthenticatorActivity.this, oauth.getRefreshToken(), authUri.getSchemeSpecificPart(), null);
					HttpClientAuthenticator authenticator = ((AuthMethodProvider) SecretStore.forTokenType(OAuthAuthenticatorActivity.this, authUri.toString()).getSyncAuthenticatorForSecret(
							OAuthAuthenticatorActivity.this, secret)).httpAuthenticator(OAuthAuthenticatorActivity.this);
					dav.configureClient(authenticator);

					dav.setAuthSchemeFactory(authenticator.getAuthSchemeFactory(), true);

					// Missing required support only hides the progress dialog; the WebView stays
					// on screen.
					if (!hasRequiredSupport(dav))
					{
						// not supported
						uiHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								hideProgressDialog();
							}
						});
						return;
					}

					// discover addressbook
					addressBooks = toBundle(dav.findAddressBooks(URI.create(webfinger).getRawPath()));

					if (addressBooks != null)
					{
						for (String key : addressBooks.keySet())
						{
							Logger.debug(TAG, "found ab at " + key + " name: " + addressBooks.get(key));
						}
					}
					else
					{
						Logger.debug(TAG, "no addressbooks found!");
					}

					// With no address books, only the progress dialog is hidden.
					if (addressBooks == null || addressBooks.size() <= 0)
					{
						uiHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								hideProgressDialog();
							}
						});
						return;
					}

					// Posted because selectAddressBook may start an activity, which must happen on
					// the UI thread.
					uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							selectAddressBook();
						}
					});
					return;
				}
				catch (ClientProtocolException e)
				{
					Logger.info(TAG, e.toString());
					uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showConnectionErrorDialog();
						}
					});
				}
				catch (ProcessingException e)
				{
					uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							onUnauthorized();
						}
					});
				}
				catch (SSLException e)
				{
					Logger.info(TAG, e.toString());
					uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showConnectionErrorDialog();
						}
					});
				}
				catch (Exception e)
				{
					Logger.info(TAG, e.toString());
					e.printStackTrace();
					uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showConnectionErrorDialog();
						}
					});
				}

			}
		};
		worker.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// Request 1 is the account name screen and request 2 is the address book chooser.
		switch (requestCode)
		{
			case 1: // account

				if (resultCode == RESULT_OK)
				{
					accountName = data.getStringExtra("aname");
					// OR-assignment keeps readOnly true once discovery or the name screen has set
					// it.
					readOnly |= data.getBooleanExtra("rw", false);

					finishLogin();
				}
				else
				{
					// Cancelling the name screen returns to the chooser when there were several
					// books; otherwise the authorization restarts from its first page.
					if (addressBooks != null && addressBooks.size() > 1)
					{
						selectAddressBook();
					}
					else
					{
						String authUrl;
						try
						{
							authUrl = oauth.authorize(null);
						}
						catch (OAuth2Exception e)
						{
							e.printStackTrace();
							authUrl = null;
						}
						catch (OAuth2ProtocolException e)
						{
							e.printStackTrace();
							authUrl = null;
						}
						webView.loadUrl(authUrl);
						webView.setWebViewClient(new OAuthWebViewClient());
					}
				}
				break;

			case 2: // address book select activity

				if (resultCode == RESULT_OK)
				{
					// "key" is an index into urls; the default of -1 means nothing was chosen, and
					// the result is ignored.
					int index = data.getIntExtra("key", -1);

					if (index >= 0)
					{
						url = urls.get(index);
						accountName = addressBooks.getString(url);

						showDialog(1);
						startDavDiscovery(url);
					}
				}
				else
				{
					// Cancelling the chooser restarts the OAuth authorization in the WebView.
					String authUrl;
					try
					{
						authUrl = oauth.authorize(null);
					}
					catch (OAuth2Exception e)
					{
						e.printStackTrace();
						authUrl = null;
					}
					catch (OAuth2ProtocolException e)
					{
						e.printStackTrace();
						authUrl = null;
					}
					webView.loadUrl(authUrl);
					webView.setWebViewClient(new OAuthWebViewClient());
				}

				break;

		}

	}

	/**
	 * Returns true for every URL, so the WebView never navigates on its own; this client loads
	 * each page explicitly.
	 */
	private class OAuthWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Only URLs under the redirect prefix go to authorize. A null result ends the
			// authorization and starts the server login. A non-null result is loaded as the next
			// page.
			if (url.startsWith(redirectPrefix))
			{
				try
				{
					// An OAuth error ends the activity with a toast; for example, the description
					// "access_denied" is shown as "access denied".
					url = oauth.authorize(url);
				}
				catch (OAuth2Exception e)
				{
					Toast.makeText(OAuthAuthenticatorActivity.this,
							e.getDescription() != null ? getString(R.string.error_oauth, e.getDescription().replace("_", " ")) : getString(R.string.error_oauth_unknown),
							Toast.LENGTH_SHORT).show();
					finish();
					return true;
				}
				catch (OAuth2ProtocolException e)
				{
					Toast.makeText(OAuthAuthenticatorActivity.this, R.string.error_oauth_unknown, Toast.LENGTH_SHORT).show();
					finish();
					return true;
				}

				if (url == null)
				{
					// The parameter url shadows the field, so the field is named explicitly; it
					// still holds the intent's start URL.
					startOAuthLogin(OAuthAuthenticatorActivity.this.url);
					showDialog(1);
					return true;
				}
			}

			view.loadUrl(url);
			return true;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Without "defaults" the activity finishes, after possibly setting the title from
		// "provider_name".
		super.onCreate(savedInstanceState);

		accountManager = AccountManager.get(this);

		Intent i = getIntent();

		url = i.getStringExtra("url");
		accountName = i.getStringExtra("account"); // we might get a name here
		Bundle defaults = i.getBundleExtra("defaults");

		if (defaults != null)
		{
			String providerName = defaults.getString("provider_name");
			if (!TextUtils.isEmpty(providerName))
			{
				this.setTitle(getString(R.string.account, providerName));
			}
		}

		// Computed from the intent before saved state is restored, so a restored name does not
		// change it.
		isNewAccount = accountName == null;

		if (defaults == null)
		{
			finish();
			return;
		}

		authUri = Uri.parse(defaults.getString("auth"));

		CookieSyncManager.createInstance(this);
		// Clears all WebView cookies, so no cookie from an earlier session is sent during the
		// login.
		CookieManager.getInstance().removeAllCookie();

		webView = new WebView(this);
		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);

		try
		{
			// The OAuth2 implementation is created by reflection; its failures are only printed.
			oauth = new OAuth2(this, authUri).createRequest();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}

		// The redirect prefix is read before init(), and authorize(null) after it yields the
		// authorization page to load first.
		redirectPrefix = oauth.getRedirectUriPrefix();

		oauth.init();

		String authUrl = null;
		try
		{
			authUrl = oauth.authorize(null);
		}
		catch (OAuth2Exception e)
		{
			e.printStackTrace();
		}
		catch (OAuth2ProtocolException e)
		{
			e.printStackTrace();
		}

		// A non-empty config value is decoded into the trusted certificate; if decoding fails, a
		// warning is logged and no certificate is set.
		String certString = getString(R.string.config_trust_certificate);

		if (!TextUtils.isEmpty(certString))
		{
			try
			{
				certificate = CertificateUtils.decode(certString);
			}
			catch (Exception e)
			{
				Logger.warn(TAG, "could not decode certificate");
			}
		}

		// Saved values replace the intent's url and accountName; the secret and token are
		// reattached to this context.
		if (savedInstanceState != null)
		{
			urls = savedInstanceState.getStringArrayList("_urls");
			summaries = savedInstanceState.getStringArrayList("_descriptions");

			accountName = savedInstanceState.getString("_accountname");
			authToken = savedInstanceState.getParcelable("_authtoken");

			if (authToken != null)
			{
				authToken.setContext(this);
			}
			secret = savedInstanceState.getParcelable("_secret");

			if (secret != null)
			{
				secret.setContext(this);
			}

			url = savedInstanceState.getString("murl");

			readOnly = savedInstanceState.getBoolean("_ro");
			addressBooks = savedInstanceState.getBundle("_addressbooks");
			options = savedInstanceState.getBundle("_options");

			certificate = CertificateUtils.decode(savedInstanceState.getString("_cert"));
		}
		else
		{
			// The default is the system proxy. A non-empty "http_proxy" extra switches to a custom
			// proxy with that host.
			options = new Bundle();
			options.putString("http_proxy_host", null);
			options.putString("proxy_type", "system_http_proxy");

			if (i.getStringExtra("http_proxy") != null)
			{
				// override proxy host
				String host = i.getStringExtra("http_proxy");

				if (!TextUtils.isEmpty(host))
				{
					options.putString("http_proxy_host", host);
					options.putString("proxy_type", "custom_http_proxy");
				}
			}

		}

		// Only the exact string "true" enables the override.
		readOnlyOverride = "true".equals(getString(R.string.config_read_only));

		Logger.debug(TAG, "proxy: " + AuthenticatorActivity.getProxy(this, options));
		WebViewProxySetter.apply(this, webView, AuthenticatorActivity.getProxy(this, options));

		// The client is set before the first load, so the first redirect already passes through
		// shouldOverrideUrlLoading.
		webView.setWebViewClient(new OAuthWebViewClient());
		webView.loadUrl(authUrl);

		WebViewProxySetter.apply(this, webView, AuthenticatorActivity.getProxy(this, options));
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{

		switch (id)
		{
			// Progress dialog; cancelling it interrupts the worker and ends the activity.
			case 1:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.connecting));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if (worker != null)
						{
							worker.interrupt();
							OAuthAuthenticatorActivity.this.finish();
						}
					}
				});

				return progressDialog;
			case 2:
			case 3:
			case 4:
			case 6:

				// All four ids share one layout. The OK button only dismisses, and the text comes
				// from getErrorMessageId.
				return new AlertDialog.Builder(this).setTitle(getString(R.string.login_failed_title)).setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(getErrorMessageId(id)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{

							}
						}).create();
			case 5:

				String msg;

				if (pendingCertificate != null)
				{
					msg = getCertificateDescription(pendingCertificate);
				}
				else
				{
					msg = "Could not retrieve certificate.";
				}

				return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.untrusted_certificate))
						.setMessage(getString(R.string.trust_certificate) + msg).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// removeDialog discards the cached dialog, so a later dialog 5 is
								// rebuilt with the then-pending certificate.
								removeDialog(5);
								showDialog(1);

								certificate = pendingCertificate;
								if (loginMode == 2)
								{
									startOAuthLogin(url);
								}
								else
								{
									// Clearing the name makes discovery take the principal or the
									// default name again.
									accountName = null;
									startDavDiscovery(url);
								}
							}
						}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{

							}
						}).create();

			default:
				return null;
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Applies to the alert ids whose messages come from getErrorMessageId, so links in those
		// texts can be tapped.
		if (id == 2 || id == 3 || id == 4 || id == 6)
		{
			// make hyperlinks clickable
			TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
			if (messageView != null)
			{
				messageView.setMovementMethod(LinkMovementMethod.getInstance());
				messageView.setLinksClickable(true);
			}
		}

		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Keys match the restore in onCreate. "_cert" is written only when a certificate exists, and
	 * oauth is rebuilt by onCreate rather than saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("_urls", urls);
		outState.putStringArrayList("_descriptions", summaries);

		outState.putString("murl", url);

		outState.putString("_accountname", accountName);
		outState.putParcelable("_secret", secret);
		outState.putParcelable("_authtoken", authToken);

		outState.putBoolean("_ro", readOnly);
		outState.putBundle("_addressbooks", addressBooks);
		outState.putBundle("_options", options);

		if (certificate != null)
		{
			outState.putString("_cert", CertificateUtils.encode(certificate));
		}

	}

}
