package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import caldav.res.R;

import com.google.android.material.textfield.TextInputLayout;

import dns.DnsLookupTask;

import errors.ProcessingException;

import httpauth.HttpClientAuthenticator;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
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
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.security.auth.x500.X500Principal;

import logging.Logger;

import calendar.sync.CalendarManager;

import auth.AuthTokenException;
import auth.SyncAuthenticator;
import auth.SecretStore;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.SetupOptionsActivity;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.ClientCertSecret;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.nextsteps.NextStepsActivity;
import org.dmfs.bugNotifications.BugNotification;
import org.dmfs.draterix.authenticator.ResourcePatternMatcher;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.AbstractCalendarResource.ComponentType;
import org.dmfs.dav.resources.PrivilegeSupport.Privilege;
import org.dmfs.dav.resources.CalDavCalendarResource;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.dmfs.webcal.WebCalResource;

import query.QueryParser;

import about.AboutDialog;

import sync.ProviderTaskStore;

import sync.adapter.CalendarAccountHelper;

import util.CertificateUtils;

import app.dav2.CalDavClient;
import app.dav2.CertificateHandler;
import app.dav2.CertificateTrustManager;
import app.dav2.CertificateValidationException;
import app.dav2.TlsSocketFactory;

/**
 * Activity which displays login screen to the user.
 */
public class AuthenticatorActivity extends AppCompatActivity implements DnsLookupTask.Callback
{

	private final static String TAG = "org.dmfs.caldav.autheticator.AuthenticatorActivity";

	static public final int[] colorPalette = {
		-1499549, -769226, -43230, -26624, -16121, -5317, -3285959, -7617718, -11751600,
		-16738680, -16728876, -16537100, -14575885, -12627531, -10011977, -6543440, -5434281, -3790808, -2604267,
		-1086464, -28928, -415707, -6382300, -11171025, -13730510, -16750244, -16743537, -16615491, -15374912,
		-14142061, -12245088, -9823334
	};

	/**
	 * A {@link Pattern} that matches ipv4-addresses with leading zeros. It's used to strip these zeros when {@link URI} can't determine the host in
	 * {@link #getServerUrl()}.
	 */
	final private static Pattern ipv4Pattern = Pattern.compile("((://)?)0*([0-9]+\\.)0*([0-9]+\\.)0*([0-9]+\\.)0*([0-9]+)");
	final private static Pattern mailtoPattern = Pattern.compile("mailto:(.*)");

	final public static boolean isLegacySdk = Build.VERSION.SDK_INT < 14 || Build.VERSION.SDK_INT == 16;

	/**
	 * Thread to handle the actual login and account setup, since it requires network operations.
	 */
	private Thread loginThread = null;

	/**
	 * A handler on which {@link Runnable}s can be enqueued and delayed if needed.
	 */
	private Handler handler = new Handler();

	private boolean lookupFailed = false;

	/**
	 * The {@link AccountManager} associated with our application.
	 */
	private AccountManager accountManager;

	private TextInputLayout urlLayout;

	private EditText urlField;

	private CheckBox sslCheckBox;

	private EditText userNameField;

	private EditText passwordField;

	private View okButton;

	/**
	 * If <code>true</code> the account is set up read-only.
	 */
	private boolean readOnly = false;

	/**
	 * If <code>true</code> colors and names of the calendars may be synced with the server.
	 */
	private boolean updateColorOrName = true;

	/**
	 * Stores the certificate the user has accepted.
	 */
	private X509Certificate certificate = null;

	/**
	 * Whether to skip hostname verification once we connect using the accepted certificate.
	 */
	private boolean noHostnameVerification = false;

	/**
	 * A flag to indicate that an attempt to validate the certificate failed because of a mismatch of the hostname. On the dialog we can then offer to accept the
	 * certificate and skip the hostname verification.
	 */
	private boolean hostMismatch = false;


	private X509Certificate pendingCertificate;

	private Button certButton;

	private ImageButton clearCertButton;

	private String clientCertAlias;

	/**
	 * The server URL. It's taken from the intent in {@link #onCreate(Bundle)} or from the form when the user starts the login.
	 */
	private String serverUrl;

	private AccountAuthenticatorResponse authenticatorResponse = null;

	private Bundle resultBundle = null;

	// save all data for calendar setup
	/**
	 * Keeps the calendar names for all detected calendars.
	 */
	private ArrayList<String> calendarNames = new ArrayList<>();

	/**
	 * Keeps the calendar uris for all detected calendars.
	 */
	private ArrayList<String> calendarUrls = new ArrayList<>();

	/**
	 * Keeps the calendar summaries (i.e. urls) for all detected calendars.
	 */
	private ArrayList<String> calendarSummaries = new ArrayList<>();

	/**
	 * A list that keeps track of all calendars that are found by the discovery process. This is a list of indices of the found calendars.
	 */
	private ArrayList<Integer> calendarKeys = new ArrayList<>();

	/**
	 * Keeps the calendar colors for all detected calendars.
	 */
	private ArrayList<Integer> calendarColors = new ArrayList<>();

	/**
	 * The home set URL.
	 */
	private String homeSetUrl;

	/**
	 * Holds all OPTIONS that have been set.
	 */
	private Bundle options;

	/**
	 * Holds user name. The user name is stored here between the login and selecting calendars so it can be used to set up the sync account.
	 */
	private String userName;

	private String password;

	/**
	 * Holds the resources of all detected calendars.
	 */
	private List<AbstractCalendarResource> calendarResources;

	private Uri authTokenType;

	/**
	 * The authentication token if we have one.
	 */
	private AuthToken authToken;

	/**
	 * The secret we use to authenticate.
	 */
	private StoredSecret secret;

	/**
	 * The name of the account. For new accounts this is <code>null</code> until the user has successfully logged in and select a set of calendars to sync.
	 */
	private String accountName;

	/**
	 * True in case we're adding a new account.
	 */
	private boolean newAccount;

	public static boolean isCalendarSyncEnabled(Context ctx)
	{
		return getCalendarAuthorities(ctx).size() > 0 && "true".equals(ctx.getString(R.string.sync_enabled));
	}

	public static boolean hasOpenTasks(Context ctx)
	{
		return getOpenTasksAuthorities(ctx).size() > 0;
	}

	public static String getOpenTasksAuthority(Context getterCtx)
	{
		try
		{
			String authStr = getterCtx.getString(getterCtx.getResources().getIdentifier("opentasks_authority", "string", getterCtx.getPackageName()));
			ContentProviderClient authorityTest = getterCtx.getContentResolver().acquireContentProviderClient(authStr);
			if (authorityTest != null)
			{
				authorityTest.release();
				return authStr;
			}
			else
			{
				return null;
			}
		}
		catch (Exception ex)
		{
			/*
			 * no OpenTasks installed
			 */
			return null;
		}
	}

	public static List<String> getOpenTasksAuthorities(Context getterCtx)
	{
		String authority = getOpenTasksAuthority(getterCtx);
		return authority == null ? Collections.<String>emptyList() : Collections.singletonList(authority);
	}

	public static List<String> getCalendarAuthorities(Context serverCtx)
	{
		return Collections.singletonList("com.android.calendar");
	}

	/**
	 * Check if an account exists.
	 *
	 * @param name
	 *            The name of the account
	 * @param type
	 *            The type of the account
	 * @return <code>true</code> if the account exists; <code>false</code> otherwise.
	 */
	private boolean accountExists(String name, String type)
	{
		Account[] accounts = accountManager.getAccountsByType(type);
		for (Account account : accounts)
		{
			if (account.name.equals(name))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Error handler.
	 */
	private void showDiscoveryFailed()
	{
		removeDialog(DIALOG_PROGRESS);
		showDialog(DIALOG_ERROR_DISCOVERY);
	}

	/**
	 * Error handler.
	 */
	private void showConnectionError()
	{
		try
		{
			removeDialog(DIALOG_PROGRESS);
			showDialog(DIALOG_ERROR_CONNECTION);
		}
		catch (Exception e)
		{
			// ignore
		}
	}

	private String getFingerprint(X509Certificate cert)
	{
		String fingerprint = "";
		try
		{
			fingerprint = CertificateUtils.toHexString(":", CertificateUtils.digest("SHA1", cert.getEncoded()));
		}
		catch (Exception e)
		{
			// ignore
		}
		return fingerprint;
	}

	private String describeCertificate(X509Certificate certificate)
	{
		if (certificate != null)
		{
			return getString(R.string.mesg_hello0) + getCommonName(certificate.getSubjectX500Principal()) + "\n\n" + getString(R.string.mesg_certificate_signature1)
				+ getCommonName(certificate.getIssuerX500Principal()) + "\n\n" + getString(R.string.mesg_certificate_fingerprint2) + getFingerprint(certificate);
		}
		else
		{
			return "";
		}
	}

	private String getCommonName(X500Principal principal)
	{
		String[] elems = principal.getName().split(",");
		String cn = "";
		for (String elem : elems)
		{
			if (elem.startsWith("CN=") || elem.startsWith("cn=") || elem.startsWith("Cn="))
			{
				cn += elem.substring(3);
			}
		}

		return cn;
	}

	/**
	 * Returns the error message for an error dialog.
	 *
	 * @param id
	 *            The ID of the error dialog.
	 * @return The message or <code>null</code> if the dialog has no message.
	 */
	private String getErrorMessage(int id)
	{
		int stringId = 0;

		switch (id)
		{
			case DIALOG_ERROR_CONNECTION:
				stringId = R.string.error_connection;
				break;
			case DIALOG_ERROR_UNAUTH:
				stringId = R.string.error_unauth;
				break;
			case DIALOG_ERROR_DISCOVERY:
				stringId = R.string.errordiscovery;
				break;
			case DIALOG_ERROR_URL:
				stringId = R.string.errorurl;
				break;
			case DIALOG_ERROR_ICLOUD:
				stringId = R.string.error_icloud;
				break;
		}
		if (stringId != 0)
		{
			return getString(stringId);
		}
		return null;
	}

	private boolean isIpv4Address(String addressStr)
	{
		try
		{
			String hostStr = URI.create(addressStr).getHost();
			if (hostStr == null)
			{
				return false;
			}
			Inet4Address.getByName(hostStr);
			return true;
		}
		catch (UnknownHostException e)
		{
		}
		catch (RuntimeException e)
		{
		}
		return false;
	}

	private boolean isIpv6Address(String addressStr)
	{
		try
		{
			String hostStr = URI.create(addressStr).getHost();
			if (hostStr == null)
			{
				return false;
			}
			Inet6Address.getByName(hostStr);
			return true;
		}
		catch (UnknownHostException e)
		{
		}
		catch (RuntimeException e)
		{
		}

		return false;
	}

	/**
	 * Determine the account name and either let the user choose it or finish the setup right away.
	 */
	private void onLoginSucceeded()
	{
		removeDialog(DIALOG_PROGRESS);
		Logger.info(TAG, "login succeded");
		URI serverUri = URI.create(serverUrl);
		if (TextUtils.isEmpty(accountName))
		{
			String domain;
			if (!userName.contains("@"))
			{
				domain = getString(R.string.domain);
				if (!TextUtils.isEmpty(domain))
				{
					domain = getString(R.string.domain);
					domain = userName + "@" + domain;
				}
				else
				{
					domain = userName + "@" + serverUri.getHost();
				}
			}
			else
			{
				domain = userName;
			}
			accountName = domain;
		}

		if (!Boolean.parseBoolean(getString(R.string.fixed_account_name)))
		{

			Intent i = new Intent(getBaseContext(), GetAccountNameActivity.class);
			i.putExtra("aname", accountName);
			i.putExtra("atype", getString(R.string.account_type));
			i.putExtra("rw", false);
			i.putExtra("romessage", readOnly);
			startActivityForResult(i, CHOOSE_ACCOUNTNAME_REQUEST);
		}
		else
		{
			if (!accountExists(accountName, getString(R.string.account_type)))
			{
				finishLogin2();
			}
			else
			{
				Toast.makeText(this, "Account already exists", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	/**
	 * Start the {@link MultiselectActivity} so the user can select the calendars to sync.
	 */
	private void selectCalendars()
	{
		if (calendarResources.size() > 0)
		{
			removeDialog(DIALOG_PROGRESS);
			Intent i = new Intent(getBaseContext(), MultiselectActivity.class);
			i.putExtra("title", getString(R.string.calendardisputil_selectcalendars));
			i.putExtra("back", getString(R.string.common_back));
			i.putExtra("next", getString(Boolean.parseBoolean(getString(R.string.fixed_account_name)) ? R.string.CREATE_ACCOUNT : R.string.common_next));
			i.putExtra("multiselect", true);
			i.putExtra("allowmodify", true);
			i.putExtra("editcolor", true);
			i.putExtra("showsummary", true);
			i.putExtra("showcolors", true);
			i.putExtra("minsel", 1);
			i.putExtra("select_all", Boolean.parseBoolean(getString(R.string.default_select_all)));
			i.putStringArrayListExtra("names", calendarNames);
			i.putIntegerArrayListExtra("keys", calendarKeys);
			i.putIntegerArrayListExtra("colors", calendarColors);
			i.putStringArrayListExtra("summaries", calendarSummaries);
			startActivityForResult(i, CHOOSE_CALENDARS_REQUEST);
		}
	}

	private void showCertificateDialog()
	{
		removeDialog(DIALOG_PROGRESS);
		removeDialog(DIALOG_CERTIFICATE);
		showDialog(DIALOG_CERTIFICATE);
	}

	/**
	 * Called from the discovery thread via the GUI thread when the authentication failed.
	 */
	private void onUnauthorized()
	{
		try
		{
			removeDialog(DIALOG_PROGRESS);
			Logger.info(TAG, "unauthorized");
			if (!newAccount)
			{
				finishLogin2();
			}
			else
			{
				/*
				 * Specialcasing for iCloud, which gives an 401 when no explicit app-specific password is used.
				 */
				if (serverUrl != null && serverUrl.contains("caldav.icloud.com"))
				{
					showDialog(DIALOG_ERROR_ICLOUD);
				}
				else
				{
					showDialog(DIALOG_ERROR_UNAUTH);
				}
			}
		}
		catch (Exception e)
		{
			// ignore
		}
	}

	/**
	 * Optionally check if a certain feature is available if such a feature is set in the resource string fixed_required_feature. If it's set, the resource string is
	 * assumed to contain the path of a DAV property which has to be there to setup the account.
	 *
	 * @return true if no feature is required or the required feature has been found.
	 * @throws IOException
	 */
	public boolean hasRequiredFeature(CalDavClient client) throws IOException
	{
		String feature = getString(R.string.fixed_required_feature);
		if (TextUtils.isEmpty(feature))
		{
			return true;
		}
		return client.findProperty(feature) != null || (client.reloadProperties() && client.findProperty(feature) != null);
	}

	/**
	 * Finish the setup process by creating the account on the device and setupo various parameters.
	 */
	protected void finishLogin2()
	{
		Logger.info(TAG, "finishLogin()");

		boolean hasOpenTasks = hasOpenTasks(this);
		boolean isCalendarSync = isCalendarSyncEnabled(this);
		String ot_authority = hasOpenTasks ? AuthenticatorActivity.getOpenTasksAuthority(this) : null;

		Account account = new Account(accountName, getString(R.string.account_type));
		Logger.info(TAG, "account created");
		if (newAccount)
		{
			Bundle userdata = new Bundle();
			userdata.putString("URL", calendarUrls.get(0));
			userdata.putString("fake_user_agent", Boolean.parseBoolean(options.getString("fake_ios_user_agent")) ? "iOS/5.0.1 (9A405) dataaccessd/1.0" : "");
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
			if (certificate != null)
			{
				userdata.putString("CERT", CertificateUtils.encodeCertificate(certificate));
			}
			userdata.putString("USER", userName);

			userdata.putString("PERIODICSYNC", "true");
			userdata.putString("long_term_sync", "true");
			userdata.putString("SYNCINTERVAL", getString(R.string.default_sync_frequency));
			userdata.putString("long_term_sync_interval", getString(R.string.long_term_sync_interval));
			userdata.putString("SYNCRANGEPAST", getString(R.string.default_max_sync_range));
			userdata.putString("SYNCRANGEFUTURE", getString(R.string.future_max_sync_range));
			userdata.putString("long_term_sync_range_past", getString(R.string.default_long_term_sync_range_past));
			userdata.putString("long_term_sync_range_future", getString(R.string.default_long_term_sync_range_future));
			userdata.putString("sync_attendees", getString(R.string.default_sync_attendees));

			userdata.putString("authtoken_type", authTokenType.toString());
			Logger.info(TAG, "add account ");
			accountManager.addAccountExplicitly(account, secret.toString(), userdata);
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
			accountManager.setUserData(account, "VERSION", "1");
			accountManager.setUserData(account, "RO", Boolean.toString(readOnly));
			if (certificate != null)
			{
				String certStr = CertificateUtils.encodeCertificate(certificate);
				accountManager.setUserData(account, "CERT", certStr);
			}
			accountManager.setUserData(account, "USER", userName);

			accountManager.setUserData(account, "PERIODICSYNC", "true");
			accountManager.setUserData(account, "long_term_sync", "true");
			accountManager.setUserData(account, "SYNCINTERVAL", getString(R.string.default_sync_frequency));
			accountManager.setUserData(account, "long_term_sync_interval", getString(R.string.long_term_sync_interval));
			accountManager.setUserData(account, "SYNCRANGEPAST", getString(R.string.default_max_sync_range));
			accountManager.setUserData(account, "SYNCRANGEFUTURE", getString(R.string.future_max_sync_range));
			accountManager.setUserData(account, "long_term_sync_range_past", getString(R.string.default_long_term_sync_range_past));
			accountManager.setUserData(account, "long_term_sync_range_future", getString(R.string.default_long_term_sync_range_future));
			accountManager.setUserData(account, "authtoken_type", authTokenType.toString());
			accountManager.setUserData(account, "no_hostname_verification", Boolean.toString(noHostnameVerification));
			if (!updateColorOrName || !Boolean.parseBoolean(getString(R.string.per_calendar_colors)))
			{
				accountManager.setUserData(account, "sync_color_and_name", "false");
			}
			accountManager.setUserData(account, "sync_attendees", getString(R.string.default_sync_attendees));
			accountManager.setUserData(account, "paranoid_tls", options.getString("paranoid_tls"));

			CalendarManager calendarManager = new CalendarManager(this, accountName, getString(R.string.account_type));
			ProviderTaskStore taskStore = hasOpenTasks ? new ProviderTaskStore(this, accountName, getString(R.string.account_type), ot_authority) : null;
			for (int i = 0; i < calendarResources.size(); ++i)
			{
				AbstractCalendarResource calendarMetaData = calendarResources.get(i);
				String uriStr = calendarMetaData.getUri().toString();
				// check if this calendar is supposed to be written back to the caldav server
				boolean isReadOnly;
				if (calendarMetaData instanceof CalDavCalendarResource)
				{
					CalDavCalendarResource davCalendarMetaData = (CalDavCalendarResource) calendarMetaData;
					// normal caldav calendar
					uriStr = "caldav" + uriStr.substring(4);
					isReadOnly = !(davCalendarMetaData.hasPrivilege(Privilege.write)
						|| davCalendarMetaData.hasPrivilege(Privilege.write_content)
						|| davCalendarMetaData.hasPrivilege(Privilege.all) || davCalendarMetaData.hasPrivilege(Privilege.write_acl));

				}
				else if (calendarMetaData instanceof WebCalResource)
				{
					// iCal subscription
					uriStr = "webcal" + uriStr.substring(4);
					((WebCalResource) calendarMetaData).save(this);
					isReadOnly = true;
				}
				else
				{
					// unknown type
					isReadOnly = false;
				}

				if (isCalendarSync && (calendarMetaData.supportsComponent(ComponentType.VEVENT) || calendarMetaData.supportsComponent(ComponentType.VTIMEZONE)))
				{
					calendarManager.insertCalendar(calendarMetaData.getName(), uriStr, calendarMetaData.getColor(), calendarKeys.contains(i), isReadOnly);
				}
				if (hasOpenTasks && (calendarMetaData.supportsComponent(ComponentType.VTODO) || calendarMetaData.supportsComponent(ComponentType.VTIMEZONE)))
				{
					taskStore.insertList(calendarMetaData.getName(), uriStr, calendarMetaData.getColor(), calendarKeys.contains(i));
				}
			}
			if (isCalendarSync)
			{
				calendarManager.flushBatches();
			}
			if (hasOpenTasks)
			{
				taskStore.flush();
			}
		}

		// set account password
		accountManager.setPassword(account, secret.toString());
		// set proxy
		accountManager.setUserData(account, "proxy_type", options.getString("proxy_type"));
		accountManager.setUserData(account, "http_proxy_host", options.getString("http_proxy_host"));

		// set sync
		ContentResolver.setSyncAutomatically(account, "com.android.calendar", isCalendarSync);
		ContentResolver.setIsSyncable(account, "com.android.calendar", isCalendarSync ? 1 : -1);

		if (hasOpenTasks)
		{
			ContentResolver.setSyncAutomatically(account, ot_authority, hasOpenTasks);
			ContentResolver.setIsSyncable(account, ot_authority, 1);
		}

		Logger.info(TAG, "set sync auto");

		final Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.account_type));

		Bundle extras = new Bundle();
		CalendarAccountHelper.addPeriodicSync(account, Long.valueOf(getString(R.string.default_sync_frequency)), extras);
		if (isCalendarSync)
		{
			extras.putString("sync_window", "long_term");
			CalendarAccountHelper.addPeriodicSyncForAuthority(
				account,
				Long.valueOf(getString(R.string.long_term_sync_interval)),
				extras,
				"com.android.calendar");
		}

		setResultExtras(intent.getExtras());
		setResult(RESULT_OK, intent);

		Toast.makeText(this, getString(R.string.addaccount_success), Toast.LENGTH_LONG).show();
		Logger.info(TAG, "finish");
		NextStepsActivity.start(this, getString(R.string.title_new_account), getString(
			R.string.mesg_setup_successful1,
			getString(R.string.provider_name),
			org.dmfs.draterix.authenticator.AuthenticatorActivity.getAccountLabels(this, account)),
			account);
		finish();
	}

	/**
	 * Launches the discovery process of the calendar server.
	 *
	 * @param serverUrlStr
	 *            The URL of the server.
	 * @param userName
	 *            The user name.
	 * @param password
	 *            The password.
	 */
	public void discoverCalendars(final String serverUrlStr, final String userName, final String password)
	{
		loginThread = new Thread()
		{
			public void run()
			{
				hostMismatch = false;
				try
				{
					Logger.openLogFile(AuthenticatorActivity.this, "1-setup", false);
					Logger.setLogLevel(1);
					Logger.setLogDestinations(2);
					Logger.info(TAG, "calendar discovery log:");
				}
				catch (IOException e)
				{
					Logger.error(TAG, "couldn't open log file", e);
				}
				boolean calendarSyncEnabled = isCalendarSyncEnabled(AuthenticatorActivity.this);
				boolean openTasksEnabled = hasOpenTasks(AuthenticatorActivity.this);
				Runnable onConnectionError = new Runnable()
				{

					@Override
					public void run()
					{
						showConnectionError();
					}
				};

				CalDavClient calDavClient = new CalDavClient(AuthenticatorActivity.this, serverUrlStr);

				calDavClient.setProxy(org.dmfs.draterix.authenticator.AuthenticatorActivity.getProxy(AuthenticatorActivity.this, options));
				calDavClient.setSocketTimeout(300);
				if (Boolean.parseBoolean(options.getString("fake_ios_user_agent")))
				{
					calDavClient.setUserAgent("iOS/5.0.1 (9A405) dataaccessd/1.0", null);
				}
				else
				{
					calDavClient.setUserAgent(getString(R.string.app_name_short), new CertificateHandler(getApplicationContext()));
				}
				if (certificate != null)
				{
					calDavClient.addServerCertificate(certificate);
				}

				try
				{
					SyncAuthenticator<?> authTokenManager = SecretStore.forTokenType(AuthenticatorActivity.this, authTokenType.toString()).getSyncAuthenticatorForSecret(
						AuthenticatorActivity.this, secret);

					HttpClientAuthenticator authenticator = authTokenManager.httpAuthenticator(AuthenticatorActivity.this);

					if (noHostnameVerification)
					{
						calDavClient.setHostnameVerifier(new AllowAllHostnameVerifier());
					}
					calDavClient.setKeyStore(new CertificateTrustManager(AuthenticatorActivity.this).trustStore);

					calDavClient.configureClient(authenticator);
					calDavClient.setAuthSchemeFactory(authenticator.getAuthSchemeFactory(), Boolean.parseBoolean(options.getString("preemptive_auth")));

					/*
					 * on API levels below 14 the accepted server certificate is registered again
					 */
					if (Build.VERSION.SDK_INT < 14)
					{
						if (certificate != null)
						{
							calDavClient.addServerCertificate(certificate);
						}
					}

					calDavClient.setParanoidTls(Boolean.parseBoolean(options.getString("paranoid_tls")));

					if (!hasRequiredFeature(calDavClient))
					{
						handler.post(new Runnable()
						{

							@Override
							public void run()
							{
								showDiscoveryFailed();
							}
						});
						return;
					}
					calendarResources = calDavClient.listCalendars(URI.create(serverUrlStr).getRawPath());
					List<String> potentialHomeSets = calDavClient.getCalendarHomeSets();
					if (potentialHomeSets != null && potentialHomeSets.size() > 0)
					{
						homeSetUrl = potentialHomeSets.get(0);
					}
					if (calendarResources == null)
					{
						Logger.debug(TAG, "no calendars found!");
					}
					Set<String> addresses = calDavClient.getCalendarUserAddresses();
					if (addresses != null)
					{
						if (!AuthenticatorActivity.this.userName.contains("@"))
						{
							for (String address : addresses)
							{
								Matcher matcher = mailtoPattern.matcher(address);
								if (matcher.matches())
								{
									accountName = URLDecoder.decode(matcher.group(1));
									Logger.info(TAG, "using accountname " + accountName);
								}
							}
						}
					}

					/*
					 * remove all resources that can't be mapped to a specific purpose
					 */
					List<AbstractCalendarResource> calendarsToRemove = new ArrayList<>(16);
					if (calendarResources == null || calendarResources.size() <= 0)
					{
						handler.post(new Runnable()
						{

							@Override
							public void run()
							{
								showDiscoveryFailed();
							}
						});
					}
					else
					{
						calendarNames.clear();
						calendarSummaries.clear();
						calendarUrls.clear();
						calendarKeys.clear();
						calendarColors.clear();

						double random = Math.random();
						int color = (int) (random * colorPalette.length);

						for (AbstractCalendarResource calendarResource : calendarResources)
						{
							Logger.debug(TAG, "found calendar at " + calendarResource.getName() + " name: " + calendarResource.getUri().toString());
							if ((calendarResource.supportsComponent(ComponentType.VTODO) && openTasksEnabled)
								|| (calendarResource.supportsComponent(ComponentType.VEVENT) && calendarSyncEnabled)
								|| calendarResource.supportsComponent(ComponentType.VTIMEZONE))
							{
								calendarSummaries.add(calendarResource.getUri().getPath());
								calendarUrls.add(calendarResource.getUri().toString());
								calendarNames.add(calendarResource.getName());
								Integer calColor = calendarResource.getColor();
								if (calColor != null)
								{
									calendarColors.add(calColor);
								}
								else
								{
									// assign a color to the calendar if it doesn't have one already
									calendarColors.add(colorPalette[color]);

									calendarResource.setColor(colorPalette[color]);
									color = (color + 1) % colorPalette.length;
								}
							}
							else
							{
								calendarsToRemove.add(calendarResource);
							}
						}
						calendarResources.removeAll(calendarsToRemove);
						if (calendarSummaries.size() > 0)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									selectCalendars();
								}
							});
						}
						else
						{
							handler.post(new Runnable()
							{

								@Override
								public void run()
								{
									showDiscoveryFailed();
								}
							});
						}
					}

				}
				catch (ClientProtocolException e)
				{
					Logger.warn(TAG, "protocol exception", e);
					handler.post(onConnectionError);
				}
				catch (AuthTokenException e)
				{
					Logger.warn(TAG, "authentication failed", e);
					handler.post(new Runnable()
					{
						public void run()
						{
							onUnauthorized();
						}
					});
				}
				catch (ProcessingException e)
				{
					Logger.warn(TAG, "authentication failed", e);
					handler.post(new Runnable()
					{
						public void run()
						{
							onUnauthorized();
						}
					});
				}
				catch (CertificateValidationException e)
				{
					pendingCertificate = e.getCertificate();
					hostMismatch = true;
					handler.post(new Runnable()
					{
						public void run()
						{
							showCertificateDialog();
						}
					});
				}
				catch (SSLException e)
				{
					Logger.error(TAG, "ssl error", e);
					Throwable cause0 = e.getCause();
					if (cause0 instanceof CertificateException)
					{
						Throwable cause1 = cause0.getCause();
						if (cause1 instanceof CertPathValidatorException)
						{
							CertPath certPath = ((CertPathValidatorException) cause1).getCertPath();
							if (certPath != null)
							{
								pendingCertificate = (X509Certificate) certPath.getCertificates().get(0);
								handler.post(new Runnable()
								{

									@Override
									public void run()
									{
										showCertificateDialog();
									}
								});
							}
							else
							{
								handler.post(onConnectionError);
							}
						}
						else
						{
							handler.post(onConnectionError);
						}
					}
					else
					{
						handler.post(onConnectionError);
					}
				}
				catch (Exception e)
				{
					Logger.warn(TAG, "can't find calendars", e);
					handler.post(onConnectionError);
				}
				finally
				{
					try
					{
						Logger.closeLogFile();
					}
					catch (IOException e)
					{
						Logger.error(TAG, "couldn't close log file", e);
					}
				}
			}
		};
		loginThread.start();
	}

	/**
	 * Returns the server URL entered by the user, normalized.
	 *
	 * @return the entered URL, an empty string if nothing has been entered or <code>null</code> if the URL is invalid.
	 */
	public String getServerUrl()
	{
		String serverUrl = urlField.getText().toString().trim();
		if (serverUrl.length() == 0)
		{
			return "";
		}

		// resolve known server patterns unless the intent provides a URL with a host
		String knownServer = getIntent().getStringExtra("url");
		if (knownServer == null || Uri.parse(knownServer).getHost() == null)
		{
			String resolvedMatch = ResourcePatternMatcher.INSTANCE.resolve(this, serverUrl);
			if (resolvedMatch != null)
			{
				serverUrl = resolvedMatch;
			}
		}

		// replace placeholders with data from username
		if (serverUrl.contains("@@@@@:"))
		{
			String encodedUserName = userNameField.getText().toString().trim();
			try
			{
				serverUrl = serverUrl.replace("@@@@@:org.dmfs.USERNAME_LOWER:@@@@@",
					URLEncoder.encode(encodedUserName.toLowerCase(), "UTF-8"));
				serverUrl = serverUrl.replace("@@@@@:org.dmfs.USERNAME_UPPER:@@@@@",
					URLEncoder.encode(encodedUserName.toUpperCase(), "UTF-8"));
				serverUrl = serverUrl.replace("@@@@@:org.dmfs.USERNAME:@@@@@",
					URLEncoder.encode(encodedUserName, "UTF-8"));

				int index = encodedUserName.lastIndexOf('@');
				if (index >= 0)
				{
					encodedUserName = encodedUserName.substring(0, index);
				}
				serverUrl = serverUrl.replace("@@@@@:org.dmfs.USERNAME_LOCAL_LOWER:@@@@@",
					URLEncoder.encode(encodedUserName.toLowerCase(), "UTF-8"));
				serverUrl = serverUrl.replace("@@@@@:org.dmfs.USERNAME_LOCAL_UPPER:@@@@@",
					URLEncoder.encode(encodedUserName.toUpperCase(), "UTF-8"));
				serverUrl = serverUrl.replace("@@@@@:org.dmfs.USERNAME_LOCAL:@@@@@",
					URLEncoder.encode(encodedUserName, "UTF-8"));
			}
			catch (Exception e)
			{
				Logger.verbose(TAG, "could not process username", e);
			}
		}

		/*
		 * SSL (https) can be toggled by the corresponding checkbox
		 */
		if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://"))
		{
			serverUrl = (sslCheckBox.isChecked() ? "https://" : "http://") + serverUrl;
		}
		/*
		 * check for DOMAIN or IPv4 or IPv6 address, optionally followed by a port number and an optional path prefix. Non-ASCII characters aren't allowed in the DOMAIN
		 * part.
		 */
		if (!serverUrl
			.matches(new StringBuilder()
				/*
				 * check for http or https, optional
				 */
				.append("(http(s?)://)?")
				/*
				 * don't allow non-ASCII characters in the hostname!
				 */
				.append("(([a-zA-Z0-9-]+)|(([a-zA-Z0-9-]+\\.)*")
				/*
				 * check for domain name
				 */
				.append("[a-zA-Z0-9-]+))")
				/*
				 * check for a port number
				 */
				.append("(:\\d+)?")
				/*
				 * check for an optional path prefix
				 */
				.append("(/.*)?").toString())
			&& !isIpv4Address(serverUrl)
			&& !isIpv6Address(serverUrl))
		{
			return null;
		}

		/*
		 * remove leading 0s in IP-addresses if the host can't be determined
		 */
		try
		{
			if (URI.create(serverUrl).getHost() == null)
			{
				Matcher ipMatcher = AuthenticatorActivity.ipv4Pattern.matcher(serverUrl);
				if (ipMatcher.find())
				{
					serverUrl = ipMatcher.replaceFirst("$1$3$4$5$6");
					Logger.debug(TAG, "fixed URL: " + serverUrl);
				}
			}
		}
		catch (IllegalArgumentException e)
		{
			/*
			 * if the server URL is so malformed that it can't be parsed as a URI we'll try to encode it
			 */
			serverUrl = Uri.encode(serverUrl, ":/.%");
		}
		return serverUrl;
	}

	@Override
	public void onResolved(String name, InetAddress address)
	{
		String serverUrl = getServerUrl();
		if (address == null && !TextUtils.isEmpty(serverUrl) && name.equals(Uri.parse(serverUrl).getHost()))
		{
			// failed to resolve the host
			showError(getString(R.string.da_invalid_host));
		}
		else if (!TextUtils.isEmpty(serverUrl) && name.equals(Uri.parse(serverUrl).getHost()))
		{
			clearError();
		}
	}

	/**
	 * Enables the OK button if a user name has been entered and the URL has no error.
	 */
	private final TextWatcher textWatcher = new TextWatcher()
	{

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			AuthenticatorActivity.this.okButton
				.setEnabled(!TextUtils.isEmpty(AuthenticatorActivity.this.userNameField.getText().toString()) && AuthenticatorActivity.this.urlLayout.getError() == null);
		}
	};

	/**
	 * Scheduled whenever the text in the URL field changes. Extracts the hostname from the URL and starts a lookup of the host, or shows an error if the URL is invalid.
	 */
	private Runnable lookupRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			String url = getServerUrl();
			if (url != null)
			{
				if (url.length() <= 0)
				{
					clearError();
					return;
				}
				try
				{
					String host = URI.create(url).getHost();
					if (host != null)
					{
						lookupFailed = false;
						clearError();
						Logger.trace(TAG, "looking up host: " + host);
						new DnsLookupTask(AuthenticatorActivity.this).execute(new String[] { host });
						return;
					}
					showError(getString(R.string.da_invalid_url));
					lookupFailed = true;
					return;
				}
				catch (Exception e)
				{
					// handled as an invalid URL below
				}
			}
			showError(getString(R.string.da_invalid_url));
			lookupFailed = true;
		}
	};

	public void clearError()
	{
		urlLayout.setError(null);
		okButton.setEnabled(!TextUtils.isEmpty(userNameField.getText().toString()));
	}

	public void clickUseSsl(View view)
	{
		String urlString = urlField.getText().toString().trim();
		boolean sslChecked = sslCheckBox.isChecked();

		// activate HTTPS
		if (urlString.startsWith("http:") && sslChecked)
		{
			urlField.setText(urlString.replaceFirst("http:", "https:"));
		}
		// deactivate HTTPS
		else if (urlString.startsWith("https:") && !sslChecked)
		{
			urlField.setText(urlString.replaceFirst("https:", "http:"));
		}

		certButton.setVisibility(sslChecked && !isLegacySdk ? View.VISIBLE : View.GONE);
		findViewById(R.id.hint_certificate).setVisibility(sslChecked && !isLegacySdk ? View.VISIBLE : View.GONE);
		findViewById(R.id.drop_client_certificate).setVisibility(!sslChecked || isLegacySdk ? View.GONE : View.VISIBLE);
	}

	@Override
	public void finish()
	{
		if (authenticatorResponse != null)
		{
			// send the result bundle back if set, otherwise send an error.
			if (resultBundle != null)
			{
				authenticatorResponse.onResult(resultBundle);
			}
			else
			{
				authenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
			}
			authenticatorResponse = null;
		}
		super.finish();
	}

	public final void setResultExtras(Bundle extras)
	{
		resultBundle = extras;
	}

	/**
	 * Set an error message (short title) to be displayed in the login form when all required fields have been entered.
	 */
	public void showError(String message)
	{
		urlLayout.setError(message);
		okButton.setEnabled(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			/*
			 * explicitly not create a new logfile here so we can append to the existing one
			 */
			Logger.openLogFile(this, "1-setup2", true);
			Logger.setLogLevel(1);
			Logger.setLogDestinations(2);
			Logger.info(TAG, "activity result log:");
		}
		catch (IOException e)
		{
			Logger.error(TAG, "couldn't open log file", e);
		}
		try
		{
			if (requestCode == CHOOSE_ACCOUNTNAME_REQUEST)
			{
				if (resultCode == RESULT_OK)
				{
					accountName = data.getStringExtra("aname");
					readOnly = readOnly || data.getBooleanExtra("rw", true);
					finishLogin2();
				}
				else
				{
					selectCalendars();
				}
			}
			else if (requestCode == CHOOSE_CALENDARS_REQUEST)
			{
				if (resultCode == RESULT_OK)
				{
					calendarNames = data.getStringArrayListExtra("names");
					calendarKeys = data.getIntegerArrayListExtra("keys");
					calendarColors = data.getIntegerArrayListExtra("colors");
					updateColorOrName = !data.getBooleanExtra("changed_color_or_name", false);
					for (AbstractCalendarResource calendarResource : calendarResources)
					{
						String url = calendarResource.getUri().toString();
						int index = calendarUrls.indexOf(url);
						if (index > -1)
						{
							calendarResource.setColor(calendarColors.get(index));
							calendarResource.setDisplayName(calendarNames.get(index));
						}
					}
					showDialog(DIALOG_PROGRESS);
					onLoginSucceeded();
				}
			}
			else if (requestCode == CHOOSE_OPTIONS_REQUEST)
			{
				if (resultCode == RESULT_OK)
				{
					options = data.getBundleExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES");
				}
			}
		}
		catch (Exception e)
		{
			Logger.verbose(TAG, "Exception", e);
			try
			{
				InputStream logInputStream = Logger.openLogStream(this, "1-setup2.log");
				ByteArrayOutputStream fileBuilder = new ByteArrayOutputStream();
				byte[] buffer = new byte[65536];
				int bytesRead;
				while ((bytesRead = logInputStream.read(buffer, 0, 65536)) > 0)
				{
					fileBuilder.write(buffer, 0, bytesRead);
				}
				logInputStream.close();
				BugNotification.Builder notBuilder = new BugNotification.Builder(this);
				notBuilder.setTitle("Log " + "1-setup2.log");
				notBuilder.setMessage(fileBuilder.toString());
				notBuilder.setForceEnable(true);
				notBuilder.setShowSendButton(true);
				notBuilder.display(false);
			}
			catch (IOException e2)
			{
				e.printStackTrace();
			}
			finish();
		}
		finally
		{
			try
			{
				Logger.closeLogFile();
			}
			catch (IOException e)
			{
				Logger.error(TAG, "couldn't close log file", e);
			}
		}
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		authenticatorResponse = (AccountAuthenticatorResponse) getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		if (authenticatorResponse != null)
		{
			authenticatorResponse.onRequestContinued();
		}

		accountManager = AccountManager.get(this);

		Intent intent = getIntent();
		serverUrl = intent.getStringExtra("url");
		accountName = intent.getStringExtra("accountname");
		/*
		 * if we don't have an account name, we're creating a new account
		 */
		newAccount = accountName == null;
		authTokenType = intent.getData();

		/*
		 * set title according to default values from provider activator
		 */
		Bundle defaultValues = intent.getBundleExtra("defaults");
		if (defaultValues != null)
		{
			String providerName = defaultValues.getString("provider_name");
			if (!TextUtils.isEmpty(providerName))
			{
				this.setTitle(getString(R.string.title_bar_heading_2, providerName));
			}
		}

		setContentView(R.layout.activity_authenticator);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		urlLayout = (TextInputLayout) findViewById(R.id.server_url_layout);
		urlLayout.setErrorEnabled(true);
		urlField = (EditText) findViewById(R.id.server_url);

		sslCheckBox = (CheckBox) findViewById(R.id.use_ssl);

		userNameField = (EditText) findViewById(R.id.username);
		passwordField = (EditText) findViewById(R.id.password);

		// activate hyperlinks
		TextView tv = (TextView) findViewById(R.id.hint);
		if (tv != null)
		{
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			tv.setText(Html.fromHtml(getString(R.string.mesg_ready)));
		}
		/*
		 * if provider name is set we hide some UI elements depending on whether hide_url is set or not.
		 */
		if (!TextUtils.isEmpty(serverUrl) && defaultValues != null && !TextUtils.isEmpty(defaultValues.getString("provider_name"))
			&& Boolean.parseBoolean(defaultValues.getString("hide_url")))
		{
			// in this case we hide the url field and ssl checkbox
			urlField.setVisibility(View.GONE);
			findViewById(R.id.url_hint).setVisibility(View.GONE);
			sslCheckBox.setVisibility(View.GONE);
			findViewById(R.id.hint).setVisibility(View.GONE);
			urlLayout.setVisibility(View.GONE);

			Button c = (Button) findViewById(R.id.choose_certificate);
			c.setVisibility(View.GONE);
			findViewById(R.id.drop_client_certificate).setVisibility(View.GONE);
			findViewById(R.id.hint_certificate).setVisibility(View.GONE);

			// activate hyperlinks
			tv = (TextView) findViewById(R.id.sign_up);
			String signUpLink = intent.getStringExtra("sign_up_link");
			if (tv != null && !TextUtils.isEmpty(signUpLink))
			{
				tv.setMovementMethod(LinkMovementMethod.getInstance());
				tv.setText(Html.fromHtml(getString(R.string.mesg_sign_up1, defaultValues.getString("provider_name"), signUpLink)));
				tv.setVisibility(View.VISIBLE);
			}
		}

		if (icicle == null)
		{
			if (!TextUtils.isEmpty(serverUrl))
			{
				URI serverUri = URI.create(serverUrl);
				sslCheckBox.setChecked(serverUri.getScheme().startsWith("https"));
				urlField.setText(serverUrl.toString());
				// only allow to change the URL if it's a new account
				if (!newAccount)
				{
					urlField.setEnabled(false);
					sslCheckBox.setEnabled(false);
				}
			}

			options = intent.getBundleExtra("defaults");
			if (options == null)
			{
				options = new Bundle();
			}

			if (!options.containsKey("fake_ios_user_agent"))
			{
				// default to false
				options.putString("fake_ios_user_agent", "false");
			}
			if (!options.containsKey("preemptive_auth"))
			{
				options.putString("preemptive_auth", getString(R.string.default_use_preemptive_auth));
			}
			if (!options.containsKey("convergence_workaround"))
			{
				options.putString("convergence_workaround", options.containsKey("enforce_dtend") ? options.getString("enforce_dtend") : getString(R.string.default_use_convergence_workaround));
			}
			if (!options.containsKey("paranoid_tls"))
			{
				// default to false
				options.putString("paranoid_tls", "false");
			}

			options.putString("http_proxy_host", null);
			options.putString("proxy_type", getString(R.string.default_proxy_type));
			if (intent.getStringExtra("http_proxy") != null)
			{
				String proxyLine = intent.getStringExtra("http_proxy");
				if (!TextUtils.isEmpty(proxyLine))
				{
					options.putString("http_proxy_host", proxyLine);
					options.putString("proxy_type", "custom_http_proxy");
				}
			}

			/*
			 * the intent may provide the user name and password
			 */
			userName = intent.getStringExtra("username");
			password = intent.getStringExtra("password");
			if (userName != null)
			{
				userNameField.setText(userName);
				/*
				 * focus the password field if we have a serverUrl and a username set.
				 */
				if (!TextUtils.isEmpty(serverUrl))
				{
					passwordField.requestFocus();
					/*
					 * disable user name field if it's a provisioned account
					 */
					if (defaultValues != null && !TextUtils.isEmpty(defaultValues.getString("provider_name")))
					{
						userNameField.setEnabled(false);
					}
				}
			}
			if (password != null)
			{
				passwordField.setText(password);
			}

			/*
			 * Store a preconfigured trusted certificate, if any.
			 */
			String trustedCertificate = getString(R.string.trusted_certificates);
			if (!TextUtils.isEmpty(trustedCertificate))
			{
				certificate = CertificateUtils.decodeCertificate(trustedCertificate);
				try
				{
					CertificateTrustManager certificateTrustManager = new CertificateTrustManager(this);
					certificateTrustManager.addCertificate(certificate);
					certificateTrustManager.save();
					certificate = null;
				}
				catch (NoSuchAlgorithmException e)
				{
					e.printStackTrace();
				}
				catch (CertificateException e)
				{
					e.printStackTrace();
				}
				catch (KeyStoreException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		/*
		 * If the URL is ok, resolve the host
		 */
		if (urlLayout.getError() == null)
		{
			handler.postAtTime(lookupRunnable, handler, SystemClock.uptimeMillis() + 100);
			urlField.addTextChangedListener(new TextWatcher()
			{

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
					/*
					 * First scan the URL for a https:
					 */
					String url = urlField.getText().toString();
					if (url.startsWith("https:"))
					{
						sslCheckBox.setChecked(true);
						certButton.setVisibility(isLegacySdk ? View.GONE : View.VISIBLE);
						findViewById(R.id.hint_certificate).setVisibility(isLegacySdk ? View.GONE : View.VISIBLE);
						findViewById(R.id.drop_client_certificate).setVisibility(isLegacySdk ? View.GONE : View.VISIBLE);
					}
					else if (url.startsWith("http:"))
					{
						sslCheckBox.setChecked(false);
						certButton.setVisibility(View.GONE);
						findViewById(R.id.hint_certificate).setVisibility(View.GONE);
						findViewById(R.id.drop_client_certificate).setVisibility(View.GONE);
					}
					handler.removeCallbacksAndMessages(handler);
					handler.postAtTime(lookupRunnable, handler, SystemClock.uptimeMillis() + (lookupFailed ? 100 : 1500));
				}
			});
		}

		// disable client certificate selection on legacy API levels
		if (isLegacySdk)
		{
			certButton = (Button) findViewById(R.id.choose_certificate);
			certButton.setVisibility(View.GONE);
			findViewById(R.id.drop_client_certificate).setVisibility(View.GONE);
			findViewById(R.id.hint_certificate).setVisibility(View.GONE);
		}
		else
		{
			certButton = (Button) findViewById(R.id.choose_certificate);
			certButton.setText(TextUtils.isEmpty(clientCertAlias) ? getString(R.string.mesg_no_certificate_selected) : clientCertAlias);

			clearCertButton = (ImageButton) findViewById(R.id.drop_client_certificate);
			clearCertButton.setEnabled(!TextUtils.isEmpty(clientCertAlias));
			clearCertButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					Logger.debug(TAG, "on drop");
					clientCertAlias = null;
					((Button) findViewById(R.id.choose_certificate)).setText(R.string.mesg_no_certificate_selected);
					clearCertButton.setEnabled(false);
				}
			});
		}

		okButton = findViewById(R.id.okbutton);
		// disable okButton as long as user name is empty
		okButton.setEnabled(!TextUtils.isEmpty(userNameField.getText().toString()));
		userNameField.addTextChangedListener(textWatcher);
		passwordField.addTextChangedListener(textWatcher);

		// activate hyperlinks
		tv = (TextView) findViewById(R.id.terms);
		if (tv != null)
		{
			tv.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * Creates the different dialogs used by the {@link AuthenticatorActivity}.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_PROGRESS:
				ProgressDialog loadingDialog = new ProgressDialog(this);
				loadingDialog.setMessage(getString(R.string.mesg_connecting));
				loadingDialog.setIndeterminate(true);
				loadingDialog.setCancelable(true);
				loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (loginThread != null)
						{
							loginThread.interrupt();
							finish();
						}
					}
				});
				return loadingDialog;
			case DIALOG_ERROR_UNAUTH:
			case DIALOG_ERROR_DISCOVERY:
			case DIALOG_ERROR_URL:
			case DIALOG_ERROR_CONNECTION:
				return new AlertDialog.Builder(AuthenticatorActivity.this).setTitle(getString(R.string.title_error)).setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(Html.fromHtml(getErrorMessage(id))).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// do nothing
						}
					}).setNeutralButton(R.string.title_show_details, new DialogInterface.OnClickListener()
					{

						public void onClick(DialogInterface dialog, int which)
						{
							InputStream logInputStream;
							try
							{
								logInputStream = Logger.openLogStream(AuthenticatorActivity.this, "1-setup.log");
								ByteArrayOutputStream fileBuilder = new ByteArrayOutputStream();
								byte[] buffer = new byte[65536];
								int bytesRead;
								while ((bytesRead = logInputStream.read(buffer, 0, 65536)) > 0)
								{
									fileBuilder.write(buffer, 0, bytesRead);
								}
								logInputStream.close();
								BugNotification.Builder notBuilder = new BugNotification.Builder(AuthenticatorActivity.this);
								notBuilder.setTitle("Log " + "1-setup.log");
								notBuilder.setMessage(fileBuilder.toString());
								notBuilder.setForceEnable(true);
								notBuilder.setShowSendButton(true);
								notBuilder.display(false);
							}
							catch (FileNotFoundException e)
							{
								e.printStackTrace();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
					}).create();
			case DIALOG_ERROR_ICLOUD:
				LinkMovementMethod m = (LinkMovementMethod) LinkMovementMethod.getInstance();
				TextView hintView = new TextView(this);
				hintView.setText(Html.fromHtml(getErrorMessage(id)));
				hintView.setMovementMethod(m);
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				int paddingPx = (int) (metrics.density * 8.0F);
				hintView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
				return new AlertDialog.Builder(AuthenticatorActivity.this).setTitle(getString(R.string.title_error)).setIcon(android.R.drawable.ic_dialog_alert)
					.setView(hintView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// do nothing
						}
					}).setNeutralButton(R.string.title_show_details, new DialogInterface.OnClickListener()
					{

						public void onClick(DialogInterface dialog, int which)
						{
							InputStream logInputStream;
							try
							{
								logInputStream = Logger.openLogStream(AuthenticatorActivity.this, "1-setup.log");
								ByteArrayOutputStream fileBuilder = new ByteArrayOutputStream();
								byte[] buffer = new byte[65536];
								int bytesRead;
								while ((bytesRead = logInputStream.read(buffer, 0, 65536)) > 0)
								{
									fileBuilder.write(buffer, 0, bytesRead);
								}
								logInputStream.close();
								BugNotification.Builder notBuilder = new BugNotification.Builder(AuthenticatorActivity.this);
								notBuilder.setTitle("Log " + "1-setup.log");
								notBuilder.setMessage(fileBuilder.toString());
								notBuilder.setForceEnable(true);
								notBuilder.setShowSendButton(true);
								notBuilder.display(false);
							}
							catch (FileNotFoundException e)
							{
								e.printStackTrace();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
					}).create();
			case DIALOG_CERTIFICATE:
				String message = "Could not retrieve certificate.";
				if (pendingCertificate != null)
				{
					message = describeCertificate(pendingCertificate);
				}
				return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.title_connection_certificate))
					.setMessage(getString(R.string.mesg_unknown_certificate0) + message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							removeDialog(DIALOG_CERTIFICATE);
							showDialog(DIALOG_PROGRESS);
							certificate = pendingCertificate;

							try
							{
								CertificateTrustManager certificateTrustManager = new CertificateTrustManager(AuthenticatorActivity.this);
								certificateTrustManager.addCertificate(pendingCertificate);
								certificateTrustManager.save();
								/*
								 * make sure it can be verified
								 */
								try
								{
									TlsSocketFactory.defaultVerifier.verify(Uri.parse(getServerUrl()).getHost(), pendingCertificate);
									/*
									 * the host matches the certificate, so only skip hostname verification if a mismatch was reported
									 */
									noHostnameVerification = hostMismatch;
								}
								catch (SSLException e)
								{
									/*
									 * the certificate doesn't match the host, so we disable hostname verification
									 */
									noHostnameVerification = true;
								}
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

							discoverCalendars(serverUrl, userName, password);
						}
					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// do nothing
						}
					}).create();
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.authenticator_menu, menu);
		return true;
	}

	/**
	 * Called when the OK button next to the user name and password is pressed. This starts the discovery process.
	 *
	 * @param view
	 */
	public void onOkClick(View view)
	{
		/*
		 * for new accounts, reset the account name and take URL and user name from the form
		 */
		if (newAccount)
		{
			accountName = null;
			String serverUrl = getServerUrl();
			if (serverUrl == null)
			{
				// invalid host, abort login
				Logger.debug(TAG, "invalid url: " + serverUrl);
				showDialog(AuthenticatorActivity.DIALOG_ERROR_URL);
				return;
			}
			this.serverUrl = serverUrl;
			userName = userNameField.getText().toString().trim();
		}
		password = passwordField.getText().toString();
		/*
		 * bail out if user name or URL are empty
		 */
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(serverUrl))
		{
			return;
		}

		showDialog(DIALOG_PROGRESS);

		if (serverUrl.startsWith("https://caldav.icloud.com"))
		{
			// icloud app-password authentication
			authTokenType = Uri.parse("mmeauthtoken:");
			secret = new UserCredentialsSecret(this, userName, password, null);
		}
		else if (Build.VERSION.SDK_INT >= 14)
		{
			// otherwise use the secret type requested by the intent
			authTokenType = getIntent().getData();
			secret = authTokenType.toString().startsWith("password:") ? new UserCredentialsSecret(this, userName, password, new QueryParser(authTokenType.getFragment())
				.get("realm")) : new ClientCertSecret(this, userName, password, clientCertAlias, new QueryParser(
					authTokenType.getFragment()).get("realm"));
		}
		else
		{
			// fall back to UserCredentialsSecret on older api levels
			authTokenType = Uri.parse("password:");
			secret = new UserCredentialsSecret(this, userName, password, new QueryParser(authTokenType.getFragment()).get("realm"));
		}

		if (serverUrl.startsWith("https://calendar.apple.com"))
		{
			options.putString("fake_ios_user_agent", "true");
		}
		discoverCalendars(serverUrl, userName, password);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.options)
		{
			Intent i = new Intent(this, SetupOptionsActivity.class);
			i.putExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES", options);
			startActivityForResult(i, CHOOSE_OPTIONS_REQUEST);
			return true;
		}
		else if (item.getItemId() == R.id.about)
		{
			AboutDialog ad = new AboutDialog(this);
			ad.setDefaults();
			ad.setContent(AboutDialog.AssetPath.of("about.html"));
			ad.setText(AboutDialog.AboutText.of(R.string.about));
			ad.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressLint("NewApi")
	public void onPickClientCert(View v)
	{
		/*
		extract host and port from the server url
		 */
		String url = getServerUrl();
		String host = null;
		int port = -1;

		clientCertAlias = null;
		if (url != null)
		{
			Uri serverUri = Uri.parse(url);
			host = serverUri.getHost();
			port = serverUri.getPort();
		}
		KeyChain.choosePrivateKeyAlias(this, new KeyChainAliasCallback()
		{
			@Override
			public void alias(String alias)
			{
				AuthenticatorActivity.this.clientCertAlias = alias;
				handler.post(new Runnable()
				{

					@Override
					public void run()
					{
						certButton.setText(TextUtils.isEmpty(AuthenticatorActivity.this.clientCertAlias) ? getString(R.string.mesg_no_certificate_selected) : AuthenticatorActivity.this.clientCertAlias);
						clearCertButton.setEnabled(!TextUtils.isEmpty(AuthenticatorActivity.this.clientCertAlias));
					}
				});
			}
		}, new String[]{"RSA"}, null, host, port, null);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		options = savedInstanceState.getBundle("_options");
		if (options == null)
		{
			options = new Bundle();
		}

		/*
		 * The setup process might get interrupted by a change in the screen orientation. Thus we need to restore all values from their save bundles.
		 */
		calendarUrls = savedInstanceState.getStringArrayList("_urls");
		calendarNames = savedInstanceState.getStringArrayList("_names");
		calendarColors = savedInstanceState.getIntegerArrayList("_colors");
		calendarSummaries = savedInstanceState.getStringArrayList("_descriptions");
		calendarKeys = savedInstanceState.getIntegerArrayList("_selected");
		userName = savedInstanceState.getString("_user");
		serverUrl = savedInstanceState.getString("murl");
		calendarResources = savedInstanceState.getParcelableArrayList("_caldata");
		updateColorOrName = savedInstanceState.getBoolean("_update_color_or_names", true);
		clientCertAlias = savedInstanceState.getString("_alias");
		accountName = savedInstanceState.getString("_accountname");
		authTokenType = savedInstanceState.getParcelable("_authtokentype");
		authToken = savedInstanceState.getParcelable("_authtoken");
		noHostnameVerification = savedInstanceState.getBoolean("_noHostVerification");
		hostMismatch = savedInstanceState.getBoolean("_HostMismatch");

		if (authToken != null)
		{
			authToken.setContext(this);
		}

		secret = savedInstanceState.getParcelable("_secret");
		if (secret != null)
		{
			secret.setContext(this);
		}

		String certStr = savedInstanceState.getString("_cert");
		certificate = CertificateUtils.decodeCertificate(certStr);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBundle("_options", options);
		/*
		 * Store the user data in order to restore it if necessary
		 */
		outState.putStringArrayList("_urls", calendarUrls);
		outState.putStringArrayList("_names", calendarNames);
		outState.putIntegerArrayList("_colors", calendarColors);
		outState.putStringArrayList("_descriptions", calendarSummaries);
		outState.putIntegerArrayList("_selected", calendarKeys);
		outState.putString("murl", serverUrl);
		outState.putParcelableArrayList("_caldata", (ArrayList) calendarResources);
		outState.putBoolean("_update_color_or_names", updateColorOrName);
		outState.putBoolean("_noHostVerification", noHostnameVerification);
		outState.putBoolean("_HostMismatch", hostMismatch);
		outState.putParcelable("_secret", secret);
		outState.putParcelable("_authtoken", authToken);
		outState.putString("_user", userName);
		outState.putString("_accountname", accountName);
		outState.putParcelable("_authtokentype", authTokenType);
		outState.putString("_alias", clientCertAlias);
		if (certificate != null)
		{
			outState.putString("_cert", CertificateUtils.encodeCertificate(certificate));
		}
	}

	/**
	 * ID for the progress dialog.
	 */
	private static final int DIALOG_PROGRESS = 1;

	/**
	 * ID for the error dialog in case there was a connection error.
	 */
	private static final int DIALOG_ERROR_CONNECTION = 2;

	/**
	 * ID for the error dialog used in case of an unauthorized exception.
	 */
	private static final int DIALOG_ERROR_UNAUTH = 3;

	/**
	 * ID for the error dialog when calendar discovery failed without an exception.
	 */
	private static final int DIALOG_ERROR_DISCOVERY = 4;

	/**
	 * ID for the certificate dialog.
	 */
	private static final int DIALOG_CERTIFICATE = 5;

	/**
	 * ID for the error dialog in case the server URL couldn't be parsed.
	 */
	private static final int DIALOG_ERROR_URL = 6;

	/**
	 * ID for a special error dialog in case an unauthorized response came back from iCloud.
	 */
	private static final int DIALOG_ERROR_ICLOUD = 7;

	/**
	 * Request code used to jump to the {@link GetAccountNameActivity}.
	 */
	private static final int CHOOSE_ACCOUNTNAME_REQUEST = 1;

	/**
	 * Request code used to jump to the {@link MultiselectActivity} response returns the selected calendars.
	 */
	private static final int CHOOSE_CALENDARS_REQUEST = 2;

	/**
	 * Request code used to jump to the {@link SetupOptionsActivity}.
	 */
	private static final int CHOOSE_OPTIONS_REQUEST = 3;

}
