/*
 * Runs an OAuth2 sign-in in a WebView, then uses the tokens it gets to find CalDAV calendars and
 * create or update an Android account that syncs them. onCreate builds an OAuth2Request from the
 * intent's data URI and loads its authorization URL. OAuthWebViewClient passes each redirect URL
 * back to authorize until it returns null, then starts startDiscovery on a background thread. That
 * thread fills parallel lists of calendar names, URLs, descriptions and colors and posts its
 * outcome to the UI thread through uiHandler. The user then picks calendars (request 2) and
 * perhaps an account name (request 1), and finishLogin4 writes the account, its calendars and its
 * task lists.
 */
package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import caldav.res.FragmentIds;
import caldav.res.LayoutIds;
import caldav.res.StringRes;

import calendar.sync.CalendarManager;

import errors.AuthFailureException;
import errors.ProcessingException;

import logging.Logger;

import app.dav2.CalDavClient;
import app.dav2.CertificateHandler;

import httpauth.HttpClientAuthenticator;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.security.auth.x500.X500Principal;

import auth.AuthMethodProvider;
import auth.AuthTokenException;
import auth.SecretStore;
import auth.WebViewProxySetter;

import about.AboutDialog;

import org.apache.http.client.ClientProtocolException;
import org.dmfs.android.authenticator.OAuth2;
import org.dmfs.android.authenticator.SetupOptionsActivity;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.android.nextsteps.NextStepsActivity;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.AbstractCalendarResource.ComponentType;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;

import oauth2.OAuth2Request;

import sync.ProviderTaskStore;
import sync.adapter.CalendarAccountHelper;

import util.CertificateUtils;

import oauth2error.OAuth2Exception;
import oauth2error.OAuth2ProtocolException;

/**
 * Extends AccountAuthenticatorActivity so that the bundle given to setAccountAuthenticatorResult
 * in finishLogin4 goes back to the AccountManager caller when the activity finishes.
 */
public class OAuthAuthenticatorActivity extends AccountAuthenticatorActivity
{
	private static final String TAG = "org.dmfs.caldav.autheticator.AuthenticatorActivity";
	/**
	 * Set in onCreate from oauthData; any URL that starts with it goes to oauthData.authorize
	 * instead of being loaded as it is.
	 */
	private String redirectUrlPrefix;
	/**
	 * Null in the intent means a new account is being created; it may later be filled from a
	 * mailto pending URL, derived from userName, or entered in GetAccountNameActivity.
	 */
	private String accountName;
	/**
	 * Holds string values such as "true" or "false" that are read with Boolean.parseBoolean; saved
	 * and restored under "_options".
	 */
	private Bundle options;
	/**
	 * Fixed in onCreate as accountName == null; decides whether finishLogin4 writes user data and
	 * calendars and whether handleUnauthorized shows an error.
	 */
	private boolean creatingAccount;

	/**
	 * Intent data URI; it builds the OAuth2 request, its scheme-specific part goes to
	 * OAuth2Secret, and its full string is both the SecretStore token type and the stored
	 * authtoken_type.
	 */
	private Uri dataUri;

	private AccountManager accountManager;
	private String userName;

	private String serverUrl;
	/**
	 * Discovery thread; cancelling the progress dialog interrupts it, and before Honeycomb a
	 * redirect is only handled while it is not alive.
	 */
	private Thread loginThread = null;
	/**
	 * Created on the UI thread with the activity, so Runnables posted to it from the discovery
	 * thread run where dialogs and activity starts are allowed.
	 */
	private Handler uiHandler = new Handler();

	/**
	 * Every resource the server listed, including ones left out of the parallel lists;
	 * finishLogin4 walks this whole list.
	 */
	private List<AbstractCalendarResource> calendarResources;
	private boolean readOnly = false;
	/**
	 * Becomes false when the selection screen reports a changed color or name; finishLogin4 then
	 * stores sync_color_and_name as false.
	 */
	private boolean updateColorOrName = true;
	/**
	 * Shown in dialog 5; accepting it copies it to trustedCertificate, which is added to the
	 * client and stored as the account's CERT value.
	 */
	private X509Certificate pendingCertificate;
	private X509Certificate trustedCertificate = null;

	/**
	 * Index i of calendarNames, calendarUrls, calendarDescriptions and calendarColors all describe
	 * one calendar; selectedIndices holds positions in these lists. For example, URLs [a, b, c]
	 * with selectedIndices [0, 2] mark a and c as selected.
	 */
	private ArrayList<String> calendarNames = new ArrayList<String>();
	private ArrayList<String> calendarUrls = new ArrayList<String>();
	private ArrayList<String> calendarDescriptions = new ArrayList<String>();
	private ArrayList<Integer> selectedIndices = new ArrayList<Integer>();
	private ArrayList<Integer> calendarColors = new ArrayList<Integer>();

	private String calendarHomeUrl;

	private WebView webView;
	private OAuth2Request oauthData;

	/**
	 * Linear scan of the accounts of this type, with an exact, case-sensitive name match.
	 */
	private boolean hasAccount(String name, String type)
	{
		for (Account acc : accountManager.getAccountsByType(type))
		{
			if (acc.name.equals(name))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the progress dialog first so the error dialog does not appear on top of it;
	 * removeDialog also drops the cached instance so it is built anew next time.
	 */
	private void showAuthFailedDialog()
	{
		removeDialog(1);
		showDialog(4);
	}


	/**
	 * Any exception from removing or showing the dialogs is discarded, so a Runnable posted from
	 * the discovery thread never throws on the UI thread.
	 */
	private void showConnectionErrorDialog()
	{
		try
		{
			removeDialog(1);
			showDialog(2);
		}
		catch (Exception e)
		{

		}
	}


	/**
	 * Computes the fingerprint of a certificate.
	 * 
	 * @param cert
	 *            The certificate.
	 * @return The fingerprint as a string.
	 */
	private String certificateFingerprint(X509Certificate cert)
	{
		// Stays empty when encoding or digesting fails, so the details text then shows a blank
		// fingerprint.
		String fingerprint_str = "";
		try
		{
			byte[] der = cert.getEncoded();
			// SHA1 digest of the DER encoding, with the bytes written in hex and joined by ":".
			byte[] fingerprint = CertificateUtils.digest("SHA1", der);
			fingerprint_str = CertificateUtils.formatHex(":", fingerprint);
		}
		catch (Exception e)
		{}
		return fingerprint_str;
	}


	/**
	 * Returns a detailed information string of a certificate including subject, issuer and fingerprint.
	 * 
	 * @param cert
	 *            The certificate.
	 * @return The certificate information.
	 */
	private String certificateDetails(X509Certificate cert)
	{
		// A null certificate gives an empty string; otherwise subject CN, issuer CN and
		// fingerprint each follow their label, separated by blank lines.
		return cert == null ? "" : (getString(StringRes.SUBJECT_LABEL) + commonName(cert.getSubjectX500Principal()) + "\n\n"
			+ getString(StringRes.ISSUER_LABEL) + commonName(cert.getIssuerX500Principal())
			+ "\n\n" + getString(StringRes.FINGERPRINT_LABEL) + certificateFingerprint(cert));
	}

	/**
	 * Extracts the common name (CN=) property of a x500 principal.
	 * 
	 * @param name
	 *            The x500 principal name.
	 * @return The common name property.
	 */
	private String commonName(X500Principal name)
	{
		String commonName = "";
		// getName() returns the RFC 2253 form with comma-separated attributes, so each part is one
		// attribute such as "CN=mail.example.org" or "O=Org".
		String[] nameProperties = name.getName().split(",");
		for (String property : nameProperties)
		{
			// Only these three spellings match; every matching value is appended with no
			// separator, so "CN=mail.example.org,O=Org" gives "mail.example.org".
			if (property.startsWith("CN=") || property.startsWith("cn=") || property.startsWith("Cn="))
			{
				commonName += property.substring(3);
			}
		}
		return commonName;
	}

	/**
	 * Maps the ids of the alert dialogs 2, 3, 4 and 6 to their messages for onCreateDialog; any
	 * other id gives null.
	 */
	private String errorMessageForCode(int code)
	{
		switch (code)
		{
			case 2:
				return getString(StringRes.ERROR_CODE_2);
			case 3:
				return getString(StringRes.ERROR_CODE_3);
			case 4:
				return getString(StringRes.ERROR_CODE_4);
			case 6:
				return getString(StringRes.ERROR_CODE_6);
			default:
				return null;
		}
	}

	/**
	 * Runs after calendar selection: it picks a default account name and then asks for a name
	 * (request 1) or finishes directly when the name is fixed.
	 */
	private void proceedAfterLogin()
	{
		removeDialog(1);
		Logger.debug(TAG, "login succeded");

		URI uri = URI.create(serverUrl);
		if (userName != null && accountName == null)
		{
			if (!userName.contains("@"))
			{
				if (!TextUtils.isEmpty(getString(StringRes.EMAIL_DOMAIN)))
				{
					accountName = userName + "@" + getString(StringRes.EMAIL_DOMAIN);
				}
				else
				{
					accountName = userName + "@" + uri.getHost();
				}
			}
			else
			{
				accountName = userName;
			}
		}
		if (!Boolean.parseBoolean(getString(StringRes.FLAG_ACCOUNT_NAME_FIXED)))
		{
			Intent intent = new Intent(this.getBaseContext(), GetAccountNameActivity.class);
			intent.putExtra("aname", accountName);
			intent.putExtra("atype", getString(StringRes.ACCOUNT_TYPE));
			intent.putExtra("rw", false);
			intent.putExtra("romessage", readOnly);
			// The result arrives in onActivityResult with request code 1, which calls finishLogin4
			// on OK and shows the calendar selection again otherwise.
			startActivityForResult(intent, 1);
		}
		else
		{
			// With a fixed name, an existing account of the same type and name ends the activity
			// with a toast and nothing is created.
			if (hasAccount(accountName, getString(StringRes.ACCOUNT_TYPE)))
			{
				Toast.makeText(this, "Account already exists", Toast.LENGTH_LONG).show();
				this.finish();
			}
			else
			{
				finishLogin4();
			}
		}
	}

	/**
	 * Does nothing when no resources were found; otherwise it hands the parallel lists to
	 * MultiselectActivity, whose result comes back under request code 2.
	 */
	private void showCalendarSelection()
	{
		if (calendarResources.size() > 0)
		{
			removeDialog(1);
			Intent intent = new Intent(this.getBaseContext(), MultiselectActivity.class);
			intent.putExtra("title", getString(StringRes.MULTISELECT_TITLE));
			intent.putExtra("back", getString(StringRes.BACK_LABEL));
			// The button reads Finish when the account name is fixed, because no naming step
			// follows the selection then.
			intent.putExtra("next", getString(Boolean.parseBoolean(getString(StringRes.FLAG_ACCOUNT_NAME_FIXED)) ? StringRes.FINISH_LABEL : StringRes.NEXT_LABEL));
			intent.putExtra("multiselect", true);
			intent.putExtra("allowmodify", true);
			intent.putExtra("editcolor", true);
			intent.putExtra("showsummary", true);
			intent.putExtra("showcolors", true);
			// At least one calendar has to stay selected.
			intent.putExtra("minsel", 1);
			intent.putExtra("select_all", Boolean.parseBoolean(getString(StringRes.SELECT_ALL_FLAG)));
			intent.putStringArrayListExtra("names", calendarNames);
			intent.putIntegerArrayListExtra("keys", selectedIndices);
			intent.putIntegerArrayListExtra("colors", calendarColors);
			intent.putStringArrayListExtra("summaries", calendarDescriptions);
			startActivityForResult(intent, 2);
		}
	}

	/**
	 * When an existing account is being updated, the login still goes on to finishLogin4; only
	 * during creation is dialog 3 shown. Exceptions are discarded as in showConnectionErrorDialog.
	 */
	private void handleUnauthorized()
	{
		try
		{
			removeDialog(1);
			Logger.debug(TAG, "unauthorized");
			if (!creatingAccount)
			{
				finishLogin4();
			}
			else
			{
				showDialog(3);
			}
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * An empty REQUIRED_RESOURCE string means there is no requirement. Otherwise it names a
	 * header: a value on the first lookup is enough, and only when it is missing does
	 * checkDavSupport run before a second lookup, because || short-circuits.
	 */
	public boolean hasRequiredResource(CalDavClient client) throws IOException, AuthFailureException, ProcessingException
	{
		String requiredResourceHeader = getString(StringRes.REQUIRED_RESOURCE);
		if (TextUtils.isEmpty(requiredResourceHeader))
		{
			return true;
		}
		return (client.getHeaderValue(requiredResourceHeader) != null || (client.checkDavSupport() && client
			.getHeaderValue(requiredResourceHeader) != null));
	}

	/**
	 * On creation it stores user data, adds the account with the secret as password, and adds
	 * calendars and task lists; in both cases it then sets password, proxy and sync settings and
	 * returns the account to the caller.
	 */
	protected void finishLogin4()
	{
		Logger.debug(TAG, "finishLogin()");
		boolean hasTasks = AuthenticatorActivity.hasOpenTasks(this);
		boolean useCalendarProvider = AuthenticatorActivity.isCalendarSyncEnabled(this);
		// The task authority is looked up only when the tasks provider is present; otherwise it
		// stays null and no task settings are touched.
		String taskAuthority = hasTasks ? AuthenticatorActivity.getOpenTasksAuthority(this) : null;
		final Account account = new Account(accountName, getString(StringRes.ACCOUNT_TYPE));

		Logger.debug(TAG, "account created");
		if (creatingAccount)
		{
			final Bundle userdata = new Bundle();
			// Needs at least one discovered calendar URL; the first one becomes the account URL.
			userdata.putString("URL", calendarUrls.get(0));
			userdata.putString("fake_user_agent",
				Boolean.parseBoolean(options.getString("fake_ios_user_agent")) ? "iOS/5.0.1 (9A405) dataaccessd/1.0" : "");
			userdata.putString("HOST", serverUrl);
			if (Boolean.parseBoolean(options.getString("preemptive_auth")))
			{
				userdata.putString("PREEMPTIVEAUTH", "true");
			}
			if (Boolean.parseBoolean(options.getString("convergence_workaround")))
			{
				userdata.putString("enforce_dtend", "true");
			}
			userdata.putString("USER", userName);
			userdata.putString("VERSION", "1");
			userdata.putString("RO", Boolean.toString(readOnly));
			if (trustedCertificate != null)
			{
				userdata.putString("CERT", CertificateUtils.encode(trustedCertificate));
			}
			userdata.putString("USER", userName);
			userdata.putString("PERIODICSYNC", "true");
			userdata.putString("long_term_sync", "true");
			userdata.putString("SYNCINTERVAL", getString(StringRes.SYNC_INTERVAL));
			userdata.putString("long_term_sync_interval", getString(StringRes.LONG_TERM_SYNC_INTERVAL));
			userdata.putString("SYNCRANGEPAST", getString(StringRes.SYNC_RANGE_PAST));
			userdata.putString("SYNCRANGEFUTURE", getString(StringRes.SYNC_RANGE_FUTURE));
			userdata.putString("long_term_sync_range_past", getString(StringRes.LONG_TERM_RANGE_PAST));
			userdata.putString("long_term_sync_range_future", getString(StringRes.LONG_TERM_RANGE_FUTURE));
			userdata.putString("sync_attendees", getString(StringRes.SYNC_ATTENDEES));
			// The same string serves as the SecretStore token type in startDiscovery, so the
			// authenticator for this secret can be found again later.
			userdata.putString("authtoken_type", this.dataUri.toString());

			Logger.debug(TAG, "add account ");
			// authSecret is created in startDiscovery, so this step depends on discovery having
			// reached that point; its string form is the account password.
			accountManager.addAccountExplicitly(account, this.authSecret.toString(), userdata);
			accountManager.setUserData(account, "URL", calendarUrls.get(0));
			accountManager.setUserData(account, "fake_user_agent",
				Boolean.parseBoolean(options.getString("fake_ios_user_agent")) ? "iOS/5.0.1 (9A405) dataaccessd/1.0" : "");
			accountManager.setUserData(account, "HOST", serverUrl);
			if (Boolean.parseBoolean(options.getString("preemptive_auth")))
			{
				accountManager.setUserData(account, "PREEMPTIVEAUTH", "true");
			}
			if (Boolean.parseBoolean(options.getString("convergence_workaround")))
			{
				accountManager.setUserData(account, "enforce_dtend", "true");
			}
			accountManager.setUserData(account, "USER", userName);
			accountManager.setUserData(account, "VERSION", "1");
			accountManager.setUserData(account, "RO", Boolean.toString(readOnly));
			if (trustedCertificate != null)
			{
				String encodedCertificate = CertificateUtils.encode(trustedCertificate);
				accountManager.setUserData(account, "CERT", encodedCertificate);
			}
			accountManager.setUserData(account, "USER", userName);
			accountManager.setUserData(account, "PREEMPTIVEAUTH", "true");
			accountManager.setUserData(account, "PERIODICSYNC", "true");
			accountManager.setUserData(account, "long_term_sync", "true");
			accountManager.setUserData(account, "SYNCINTERVAL", getString(StringRes.SYNC_INTERVAL));
			accountManager.setUserData(account, "long_term_sync_interval", getString(StringRes.LONG_TERM_SYNC_INTERVAL));
			accountManager.setUserData(account, "SYNCRANGEPAST", getString(StringRes.SYNC_RANGE_PAST));
			accountManager.setUserData(account, "SYNCRANGEFUTURE", getString(StringRes.SYNC_RANGE_FUTURE));
			accountManager.setUserData(account, "long_term_sync_range_past", getString(StringRes.LONG_TERM_RANGE_PAST));
			accountManager.setUserData(account, "long_term_sync_range_future", getString(StringRes.LONG_TERM_RANGE_FUTURE));
			accountManager.setUserData(account, "authtoken_type", this.dataUri.toString());
			// Written as false when the user edited a color or name, or when
			// FLAG_SYNC_COLOR_AND_NAME is not "true".
			if (!(updateColorOrName && Boolean.parseBoolean(getString(StringRes.FLAG_SYNC_COLOR_AND_NAME))))
			{
				accountManager.setUserData(account, "sync_color_and_name", "false");
			}
			accountManager.setUserData(account, "sync_attendees", getString(StringRes.SYNC_ATTENDEES));

			CalendarManager cm = new CalendarManager(this, accountName, getString(StringRes.ACCOUNT_TYPE));
			ProviderTaskStore taskStore = null;
			if (hasTasks)
			{
				taskStore = new ProviderTaskStore(this, accountName, getString(StringRes.ACCOUNT_TYPE), taskAuthority);
			}
			// Every discovered resource is added, not just the selected ones; a resource that was
			// left out of calendarUrls gets indexOf -1, which never appears in selectedIndices, so
			// it is added as not selected.
			for (int i = 0; i < calendarResources.size(); ++i)
			{
				AbstractCalendarResource resource = calendarResources.get(i);
				// Only a resource with a VTIMEZONE component can be added to both the calendar and
				// the task store. The visible/sync flag is whether its position in
				// calendarUrls is in selectedIndices.
				boolean selected = selectedIndices.contains(calendarUrls.indexOf(resource.getUri().toString()));
				if (useCalendarProvider && (resource.supportsComponent(ComponentType.VEVENT) || resource.supportsComponent(ComponentType.VTIMEZONE)))
				{
					cm.addCalendar(resource.getName(), resource.getUri().toString(), resource.getColor(), selected);
				}
				if (hasTasks && (resource.supportsComponent(ComponentType.VTODO) || resource.supportsComponent(ComponentType.VTIMEZONE)))
				{
					taskStore.insertList(resource.getName(), resource.getUri().toString(), resource.getColor(), selected);
				}
			}
			// Batched inserts are flushed only for the stores that were used; taskStore is null
			// when there are no tasks.
			if (useCalendarProvider)
			{
				cm.flushBatches();
			}
			if (hasTasks)
			{
				taskStore.flush();
			}
		}

		// Runs for existing accounts too, so an update replaces the stored secret and the proxy
		// settings.
		accountManager.setPassword(account, this.authSecret.toString());
		accountManager.setUserData(account, "proxy_type", options.getString("proxy_type"));
		accountManager.setUserData(account, "http_proxy_host", options.getString("http_proxy_host"));
		ContentResolver.setSyncAutomatically(account, "com.android.calendar", useCalendarProvider);

		// A negative syncable value marks the state as unknown, 1 marks the account as syncable
		// for the calendar authority.
		ContentResolver.setIsSyncable(account, "com.android.calendar", useCalendarProvider ? 1 : -1);

		if (hasTasks)
		{
			// Inside this branch hasTasks is true, so task sync is always turned on with syncable
			// set to 1.
			ContentResolver.setSyncAutomatically(account, taskAuthority, hasTasks);
			ContentResolver.setIsSyncable(account, taskAuthority, hasTasks ? 1 : -1);
		}
		Logger.debug(TAG, "set sync auto");

		final Intent out = new Intent();
		out.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
		out.putExtra(AccountManager.KEY_ACCOUNT_TYPE, getString(StringRes.ACCOUNT_TYPE));
		Bundle keptData = new Bundle();
		// The interval resources are parsed with Long.valueOf, so a non-numeric value throws
		// NumberFormatException here.
		CalendarAccountHelper.setSyncInterval(account, Long.valueOf(getString(StringRes.SYNC_INTERVAL)), keptData);
		if (useCalendarProvider)
		{
			keptData.putString("sync_window", "long_term");
			CalendarAccountHelper.setSyncIntervalForAuthority(account, Long.valueOf(getString(StringRes.LONG_TERM_SYNC_INTERVAL)), keptData,
				"com.android.calendar");
		}
		// The bundle holds only the account name and type, which the AccountManager caller
		// receives when the activity finishes.
		setAccountAuthenticatorResult(out.getExtras());
		setResult(RESULT_OK, out);
		// Duration 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(this, getString(StringRes.ACCOUNT_CREATED), 1).show();
		Logger.debug(TAG, "finish");

		String appName = getString(StringRes.APP_NAME);
		String nextStepsText = getString(StringRes.NEXT_STEPS_TEXT, appName,
			org.dmfs.draterix.authenticator.AuthenticatorActivity.getAccountLabels(this, account));
		// The next-steps screen is started before this activity finishes, so it appears in its
		// place.
		NextStepsActivity.start(this, getString(StringRes.NEXT_STEPS_TITLE), nextStepsText, account);
		finish();
	}

	/**
	 * Both are Parcelable; onSaveInstanceState stores them and onRestoreInstanceState binds them
	 * to the new activity again.
	 */
	private OAuth2AuthToken authToken;
	private OAuth2Secret authSecret;

	/**
	 * Work runs on a new thread because it makes network calls; each result or failure is posted
	 * to uiHandler. Client, protocol, SSL, OAuth2 and other errors lead to dialog 2;
	 * ProcessingException and AuthTokenException go to handleUnauthorized; a missing header or no
	 * usable calendar gives dialog 4.
	 */
	public void startDiscovery(final String url)
	{
		loginThread = new Thread()
		{

			@Override
			public void run()
			{
				try
				{
					// Each run opens its own setup log, which the finally block closes whatever
					// the outcome.
					Logger.open(OAuthAuthenticatorActivity.this, "1-setup", false);
					Logger.setLevel(1);
					Logger.setLimit(2);
					Logger.debug(TAG, "calendar discovery log:");
				}
				catch (IOException e2)
				{
					Logger.error(TAG, "couldn't open log file", e2);
				}
				boolean hasTasks = AuthenticatorActivity.hasOpenTasks(OAuthAuthenticatorActivity.this);
				boolean useCalendarProvider = AuthenticatorActivity.isCalendarSyncEnabled(OAuthAuthenticatorActivity.this);
				CalDavClient client = new CalDavClient(url);

				client.setProxy(org.dmfs.draterix.authenticator.AuthenticatorActivity.getProxy(OAuthAuthenticatorActivity.this, options));
				// The fake iOS agent is set without a CertificateHandler; the normal agent gets
				// one bound to the application context.
				if (Boolean.parseBoolean(options.getString("fake_ios_user_agent")))
				{
					client.setUserAgent("iOS/5.0.1 (9A405) dataaccessd/1.0", null);
				}
				else
				{
					client.setUserAgent(getString(StringRes.USER_AGENT), new CertificateHandler(OAuthAuthenticatorActivity.this.getApplicationContext()));
				}
				if (trustedCertificate != null)
				{
					client.addServerCertificate(trustedCertificate);
				}

				try
				{
					// The access token's expiry argument is the sum of getExpiresIn() and the
					// current time in milliseconds.
					authToken = new OAuth2AuthToken(OAuthAuthenticatorActivity.this, oauthData.getAccessToken(), Long.valueOf(oauthData.getExpiresIn()
						+ System.currentTimeMillis()), null, null);
					authSecret = new OAuth2Secret(OAuthAuthenticatorActivity.this, oauthData.getRefreshToken(),
						dataUri.getSchemeSpecificPart(), null);
					SecretStore secretStore = SecretStore.forTokenType(OAuthAuthenticatorActivity.this, dataUri.toString());
					// The cast fails with ClassCastException for other providers, which the
					// generic catch turns into the connection error dialog.
					AuthMethodProvider authProvider = (AuthMethodProvider) secretStore.getSyncAuthenticatorForSecret(OAuthAuthenticatorActivity.this, authSecret);
					HttpClientAuthenticator auth = authProvider.httpAuthenticator(OAuthAuthenticatorActivity.this);
					client.configureClient(auth);
					client.setAuthSchemeFactory(auth.getAuthSchemeFactory(), true);
					if (hasRequiredResource(client))
					{
						// Only the path of the URL is passed, so the listing starts at that path
						// on the client's server.
						calendarResources = client.listCalendars(URI.create(url).getRawPath());
						List<String> homeurls = client.getCalendarHomeSets();
						if (homeurls != null && homeurls.size() > 0)
						{
							calendarHomeUrl = homeurls.get(0);
						}
						if (calendarResources == null)
						{
							Logger.warning(TAG, "no calendars found!");
						}
						Set<String> pendingUrls = null;
						if ((pendingUrls = client.getPendingUrls()) != null)
						{
							for (String pendingUrl : pendingUrls)
							{
								Matcher m2 = MAILTO_PATTERN.matcher(pendingUrl);
								if (m2.matches())
								{
									accountName = URLDecoder.decode(m2.group(1));
									Logger.debug(TAG, "using accountname " + accountName);
								}
							}

						}

						if (calendarResources != null && calendarResources.size() > 0)
						{
							calendarNames.clear();
							calendarDescriptions.clear();
							calendarUrls.clear();
							selectedIndices.clear();
							calendarColors.clear();
							// Random start position in the palette. With 8 colors and start 6,
							// three calendars without a server color get entries 6, 7 and 0.
							int colorIndex = (int) (Math.random() * AuthenticatorActivity.colorPalette.length);
							for (AbstractCalendarResource resource : calendarResources)
							{
								Logger.warning(TAG, "found calendar at " + resource.getName() +
									" name: " + resource.getUri().toString());
								// A resource is kept if it has tasks and the tasks provider
								// exists, events and calendar sync is on, or a VTIMEZONE
								// component.
								if ((resource.supportsComponent(ComponentType.VTODO) && hasTasks)
									|| (resource.supportsComponent(ComponentType.VEVENT) && useCalendarProvider)
									|| resource.supportsComponent(ComponentType.VTIMEZONE))
								{
									// The URI path serves as the summary line in the selection
									// screen.
									calendarDescriptions.add(resource.getUri().getPath());
									calendarUrls.add(resource.getUri().toString());
									calendarNames.add(resource.getName());

									Integer color = resource.getColor();
									if (color != null)
									{
										calendarColors.add(color);
									}
									else
									{
										// no color from the server, pick the next one from the palette
										int[] colorPalette = AuthenticatorActivity.colorPalette;
										calendarColors.add(colorPalette[colorIndex]);
										// Written back so that finishLogin4, which reads
										// resource.getColor, uses the same color shown in the
										// list.
										resource.setColor(colorPalette[colorIndex]);
										colorIndex = (colorIndex + 1) % colorPalette.length;
									}
								}
							}
							// If the server listed calendars but none passed the filter, the auth
							// failure dialog is shown instead of an empty selection.
							if (calendarUrls.size() > 0)
							{
								uiHandler.post(new Runnable()
								{

									@Override
									public void run()
									{
										showCalendarSelection();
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
										showAuthFailedDialog();
									}
								});
							}
						}
						else
						{
							uiHandler.post(new Runnable()
							{

								@Override
								public void run()
								{
									showAuthFailedDialog();
								}
							});
						}
					}
					else
					{
						uiHandler.post(new Runnable()
						{

							@Override
							public void run()
							{
								showAuthFailedDialog();
							}
						});
					}
				}
				catch (ClientProtocolException e)
				{
					Logger.debug(TAG, e.toString());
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
					Logger.debug(TAG, e.toString());
					uiHandler.post(new Runnable()
					{

						@Override
						public void run()
						{
							handleUnauthorized();
						}
					});
				}
				catch (AuthTokenException e)
				{
					Logger.debug(TAG, e.toString());
					uiHandler.post(new Runnable()
					{

						@Override
						public void run()
						{
							handleUnauthorized();
						}
					});
				}
				catch (SSLException e)
				{
					Logger.error(TAG, "ssl error", e);
					uiHandler.post(new Runnable()
					{

						@Override
						public void run()
						{
							showConnectionErrorDialog();
						}
					});
				}
				catch (OAuth2Exception e)
				{
					Logger.warning(TAG, e.getError() + "\n" + e.getDescription() + "\n" + e.getUri() + "\n" + e.getState());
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
					Logger.debug(TAG, e.toString());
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
				finally
				{
					try
					{
						Logger.close();
					}
					catch (IOException e1)
					{
						Logger.error(TAG, "couldn't close log file", e1);
					}
				}
			}
		};
		loginThread.start();
	}

	private static final Pattern MAILTO_PATTERN = Pattern.compile("mailto:(.*)");
	private static final Pattern URLPREFIX = Pattern.compile("((://)?)0*([0-9]+\\.)0*([0-9]\\.)0*([0-9]\\.)0*([0-9])");

	/**
	 * Request 1 is the account name screen, 2 the calendar selection, 3 the setup options.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 1)
		{
			if (resultCode == RESULT_OK)
			{
				this.accountName = data.getStringExtra("aname");
				// OR-ed in, so once read-only it stays read-only; a missing "rw" extra counts as
				// true.
				this.readOnly |= data.getBooleanExtra("rw", true);
				finishLogin4();

			}
			else
			{
				// Cancelling the name screen returns to the calendar selection.
				showCalendarSelection();
			}
		}
		else if (requestCode == 2)
		{
			if (resultCode == RESULT_OK)
			{
				// calendarUrls is not replaced, so finishLogin4 maps the returned selectedIndices
				// against the URL order built during discovery.
				calendarNames = data.getStringArrayListExtra("names");
				selectedIndices = data.getIntegerArrayListExtra("keys");
				calendarColors = data.getIntegerArrayListExtra("colors");
				updateColorOrName = !data.getBooleanExtra("changed_color_or_name", false);

				showDialog(1);
				proceedAfterLogin();
			}
		}
		else if (requestCode == 3)
		{
			if (resultCode == RESULT_OK)
			{
				// The returned bundle replaces all options; a cancelled options screen keeps the
				// old ones.
				options = data.getBundleExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		this.accountManager = AccountManager.get(this);
		final Intent intent = getIntent();
		this.serverUrl = intent.getStringExtra("url");
		this.accountName = intent.getStringExtra("accountname");
		// The creation flag comes only from the intent, before discovery can set accountName from
		// a mailto URL.
		this.creatingAccount = accountName == null;
		dataUri = intent.getData();
		final Bundle defaults = intent.getBundleExtra("defaults");
		String providerName = null;
		if (defaults != null && !TextUtils.isEmpty((providerName = defaults.getString("provider_name"))))
		{
			this.setTitle(getString(StringRes.TITLE_WITH_PROVIDER, providerName));
		}
		// Cookies are cleared so the authorization page starts without a session left from an
		// earlier login.
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().removeAllCookie();
		webView = new WebView(this);

		setContentView(webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		try
		{
			this.oauthData = new OAuth2(this, dataUri).createRequest();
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
		this.redirectUrlPrefix = oauthData.getRedirectUriPrefix();

		oauthData.init();

		String url = null;
		try
		{
			// With null, authorize returns the first page to load; later calls get the redirect
			// URLs caught by OAuthWebViewClient.
			url = oauthData.authorize(null);
		}
		catch (OAuth2Exception e)
		{
			e.printStackTrace();
		}
		catch (OAuth2ProtocolException e)
		{
			e.printStackTrace();
		}

		webView.loadUrl(url);
		webView.setWebViewClient(new OAuthWebViewClient());

		// On a fresh start options are built from the "defaults" extra with fallbacks; after a
		// restart they come from the saved state.
		if (savedInstanceState == null)
		{
			options = intent.getBundleExtra("defaults");
			if (options == null)
			{
				options = new Bundle();
			}
			if (!options.containsKey("fake_ios_user_agent"))
			{
				options.putString("fake_ios_user_agent", "false");
			}
			if (!options.containsKey("preemptive_auth"))
			{
				options.putString("preemptive_auth", getString(StringRes.PREEMPTIVE_AUTH_DEFAULT));
			}
			if (!options.containsKey("convergence_workaround"))
			{
				// The older "enforce_dtend" key provides the value when present; finishLogin4
				// stores the option back under "enforce_dtend".
				if (options.containsKey("enforce_dtend"))
				{
					options.putString("convergence_workaround", options.getString("enforce_dtend"));
				}
				else
				{
					options.putString("convergence_workaround", getString(StringRes.CONVERGENCE_DEFAULT));
				}
			}
			// The proxy is reset to the default type each time and becomes a custom HTTP proxy
			// only when a non-empty "http_proxy" extra is given.
			options.putString("http_proxy_host", null);
			options.putString("proxy_type", getString(StringRes.PROXY_TYPE_DEFAULT));
			if (intent.getStringExtra("http_proxy") != null)
			{
				String proxy = intent.getStringExtra("http_proxy");
				if (!TextUtils.isEmpty(proxy))
				{
					options.putString("http_proxy_host", proxy);
					options.putString("proxy_type", "custom_http_proxy");
				}
			}
			userName = intent.getStringExtra("username");
		}
		else
		{
			options = savedInstanceState.getBundle("_options");
			if (options == null)
			{
				options = new Bundle();
			}
		}
		Logger.warning(TAG, "proxy: " + org.dmfs.draterix.authenticator.AuthenticatorActivity.getProxy(this, options));
		WebViewProxySetter.apply(this, webView, org.dmfs.draterix.authenticator.AuthenticatorActivity.getProxy(this, options));
		webView.setWebViewClient(new OAuthWebViewClient());
		webView.loadUrl(url);
		WebViewProxySetter.apply(this, webView, org.dmfs.draterix.authenticator.AuthenticatorActivity.getProxy(this, options));

	}

	/**
	 * Id 1 is the progress dialog, 2, 3, 4 and 6 are error alerts with texts from
	 * errorMessageForCode, and 5 asks whether to trust a certificate.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 1:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(StringRes.PROGRESS_MESSAGE));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling interrupts discovery and closes the activity, but only once a
						// discovery thread exists.
						if (loginThread != null)
						{
							loginThread.interrupt();
							finish();
						}
					}
				});
				return progressDialog;
			case 2:
			case 3:
			case 4:
			case 6:
				return new AlertDialog.Builder(this)
						.setTitle(getString(StringRes.DIALOG_TITLE))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(errorMessageForCode(id))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
							}

						}).create();
			case 5:
				String certDescription = null;
				if (pendingCertificate != null)
				{
					certDescription = certificateDetails(pendingCertificate);
				}
				else
				{
					certDescription = "Could not retrieve certificate.";
				}
				return new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(getString(StringRes.CERT_DIALOG_TITLE))
						.setMessage(getString(StringRes.CERT_MESSAGE_PREFIX) + certDescription)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Accepting trusts the pending certificate and runs discovery
								// again against serverUrl under a new progress dialog; No only
								// dismisses.
								removeDialog(5);
								showDialog(1);
								trustedCertificate = pendingCertificate;
								startDiscovery(serverUrl);
							}
						}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
							}

						}).create();
			default:
				return null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(LayoutIds.OPTIONS_MENU, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The setup options screen edits the current options and returns them under request code
		// 3.
		if (item.getItemId() == FragmentIds.SETUP_OPTIONS_ITEM)
		{
			Intent setupOptionsIntent = new Intent(this, SetupOptionsActivity.class);
			setupOptionsIntent.putExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES", options);
			startActivityForResult(setupOptionsIntent, 3);
			return true;
		}
		else if (item.getItemId() == FragmentIds.ABOUT_ITEM)
		{
			AboutDialog aboutDialog = new AboutDialog(this);
			aboutDialog.setDefaults();
			aboutDialog.setContent(AboutDialog.AssetPath.of("about.html"));
			aboutDialog.setText(AboutDialog.AboutText.of(StringRes.ABOUT_TEXT));
			aboutDialog.show();
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Before Honeycomb redirects are caught in onPageStarted, from Honeycomb in
	 * shouldOverrideUrlLoading; both pass the URL to authorize, start discovery when it returns
	 * null, and finish with a toast on OAuth2 errors.
	 */
	private class OAuthWebViewClient extends WebViewClient
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			{
				// The alive check keeps a repeated page start from launching a second discovery
				// while one is running.
				if (url.startsWith(redirectUrlPrefix) && (loginThread == null || !loginThread.isAlive()))
				{
					view.stopLoading();
					String url2 = null;
					try
					{
						url2 = oauthData.authorize(url);
					}
					catch (OAuth2Exception e)
					{
						Toast errorMessage = null;
						if (e.getDescription() != null)
						{
							// Underscores in the error description become spaces, so
							// "access_denied" is shown as "access denied".
							errorMessage = Toast.makeText(OAuthAuthenticatorActivity.this,
								getString(StringRes.ERROR_WITH_DETAIL, e.getDescription().replace("_", " ")), Toast.LENGTH_SHORT);
						}
						else
						{
							// ERROR_GENERIC is passed as a resource id to the makeText overload
							// that takes a string resource.
							errorMessage = Toast.makeText(OAuthAuthenticatorActivity.this, StringRes.ERROR_GENERIC, Toast.LENGTH_SHORT);

						}
						errorMessage.show();
						finish();
						return;
					}
					catch (OAuth2ProtocolException e)
					{
						Toast.makeText(OAuthAuthenticatorActivity.this, StringRes.ERROR_GENERIC, Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
					// A null result from authorize means the OAuth exchange is complete and
					// oauthData holds the tokens. Only then does discovery start against
					// serverUrl.
					if (url2 == null)
					{
						startDiscovery(serverUrl);
						showDialog(1);
						return;
					}
				}
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// From Honeycomb on, every URL is loaded explicitly and true is returned. A redirect
			// URL is swapped for the follow-up URL that authorize returns.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				if (url.startsWith(redirectUrlPrefix))
				{
					String url2 = null;
					try
					{
						url2 = oauthData.authorize(url);
					}
					catch (OAuth2Exception e)
					{
						Toast errorMessage = null;
						if (e.getDescription() != null)
						{
							errorMessage = Toast.makeText(OAuthAuthenticatorActivity.this,
								getString(StringRes.ERROR_WITH_DETAIL, e.getDescription().replace("_", " ")), Toast.LENGTH_SHORT);
						}
						else
						{
							errorMessage = Toast.makeText(OAuthAuthenticatorActivity.this, StringRes.ERROR_GENERIC, Toast.LENGTH_SHORT);

						}
						errorMessage.show();
						finish();
						return true;
					}
					catch (OAuth2ProtocolException e)
					{
						Toast.makeText(OAuthAuthenticatorActivity.this, StringRes.ERROR_GENERIC, Toast.LENGTH_SHORT).show();
						finish();
						return true;
					}
					if (url2 == null)
					{
						startDiscovery(serverUrl);
						showDialog(1);
						return true;
					}
					// The follow-up URL from authorize is loaded instead of the redirect URL.
					url = url2;
				}
				view.loadUrl(url);
				return true;
			}
			// Before Honeycomb, returning false lets the WebView load the URL itself, and
			// onPageStarted does the interception.
			return false;

		}

	}

	/**
	 * Restores the values written by onSaveInstanceState under the same keys, with an empty Bundle
	 * when no options were saved.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		options = savedInstanceState.getBundle("_options");
		if (options == null)
		{
			options = new Bundle();
		}

		calendarUrls = savedInstanceState.getStringArrayList("_urls");
		calendarNames = savedInstanceState.getStringArrayList("_names");
		calendarColors = savedInstanceState.getIntegerArrayList("_colors");
		calendarDescriptions = savedInstanceState.getStringArrayList("_descriptions");
		selectedIndices = savedInstanceState.getIntegerArrayList("_selected");
		userName = savedInstanceState.getString("_user");
		serverUrl = savedInstanceState.getString("murl");
		calendarResources = savedInstanceState.getParcelableArrayList("_caldata");
		updateColorOrName = savedInstanceState.getBoolean("_update_color_or_names", true);
		this.authToken = (OAuth2AuthToken) savedInstanceState.getParcelable("authToken");
		this.authSecret = (OAuth2Secret) savedInstanceState.getParcelable("authSecret");
		if (this.authToken != null)
		{
			// The context is not part of the parcel, so the restored token and secret are given
			// this activity as their context again.
			this.authToken.setContext(this);
		}
		if (this.authSecret != null)
		{
			this.authSecret.setContext(this);
		}
		this.trustedCertificate = CertificateUtils.decode(savedInstanceState.getString("_cert"));
	}

	/**
	 * The keys here have to match those read in onRestoreInstanceState; "_cert" is written only
	 * when a certificate has been trusted.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBundle("_options", options);
		outState.putStringArrayList("_urls", calendarUrls);
		outState.putStringArrayList("_names", calendarNames);
		outState.putIntegerArrayList("_colors", calendarColors);
		outState.putStringArrayList("_descriptions", calendarDescriptions);
		outState.putIntegerArrayList("_selected", selectedIndices);
		outState.putString("murl", serverUrl);
		outState.putString("_user", userName);
		outState.putParcelableArrayList("_caldata", (ArrayList<AbstractCalendarResource>) calendarResources);
		outState.putBoolean("_update_color_or_names", updateColorOrName);
		outState.putParcelable("authToken", authToken);
		outState.putParcelable("authSecret", authSecret);
		if (trustedCertificate != null)
		{
			outState.putString("_cert", CertificateUtils.encode(trustedCertificate));
		}
	}
}
