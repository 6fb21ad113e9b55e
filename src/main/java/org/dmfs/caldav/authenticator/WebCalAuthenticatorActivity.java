/*
 * Runs the account setup screen for a calendar feed. It collects a URL, optional credentials and a
 * client certificate alias, and checks the typed URL with a debounced validation and DNS lookup.
 * Tapping OK builds a secret and starts a background discovery thread, which posts its outcome
 * back through the handler: an error dialog, an untrusted-certificate dialog, or the calendar
 * picker. The picker's result leads to loginSucceeded, optionally a name prompt, and finishLogin,
 * which creates the account, stores its user data, registers calendars and sets up periodic sync.
 * Most setup state lives in fields that onSaveInstanceState and onRestoreInstanceState carry
 * across recreation.
 */
package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import about.AboutDialog;

import auth.AuthMethodProvider;
import auth.SecretStore;

import calendar.sync.CalendarManager;

import dns.DnsLookupTask;

import errors.ProcessingException;

import httpauth.HttpClientAuthenticator;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.security.auth.x500.X500Principal;

import logging.Logger;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.SetupOptionsActivity;
import org.dmfs.android.authenticator.secrets.AnonymousSecret;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.ClientCertSecret;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.nextsteps.NextStepsActivity;
import org.dmfs.bugNotifications.BugNotification;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.dmfs.webcal.WebCalFeed;
import org.dmfs.webcal.WebCalResource;

import caldav.res.FragmentIds;
import caldav.res.LayoutIds;
import caldav.res.LayoutRes;
import caldav.res.StringRes;

import sync.adapter.CalendarAccountHelper;

import app.dav2.CertificateHandler;
import app.dav2.CertificateTrustManager;
import app.dav2.CertificateValidationException;
import app.dav2.TlsSocketFactory;

import util.CertificateUtils;

/**
 * The authenticator activity which allows the user to login and / or setup a new account.
 */
public class WebCalAuthenticatorActivity extends AccountAuthenticatorActivity implements DnsLookupTask.Callback
{
	private final static String TAG = "org.dmfs.caldav.autheticator.AuthenticatorActivity";

	/**
	 * True below API 14 and on exactly API 16, so SDK 15 gives false and SDK 16 gives true; when
	 * set, every client-certificate control stays hidden.
	 */
	public static final boolean isLegacyDevice = Build.VERSION.SDK_INT < 14 || Build.VERSION.SDK_INT == 16;
	private TextView statusView;
	private EditText urlField;
	private CheckBox sslCheckBox;
	private EditText userField;
	private EditText passwordField;
	private Button clientCertButton;
	private ImageButton dropCertButton;
	/**
	 * Setup options; every value is a string read back with Boolean.parseBoolean, so anything but
	 * "true" (ignoring case) counts as off. Filled from the "defaults" extra, the
	 * SetupOptionsActivity result or saved state.
	 */
	private Bundle options;
	/**
	 * The validated URL captured when OK is pressed; discovery, the stored HOST value and the
	 * retry after accepting a certificate all use it.
	 */
	private String url;
	private String username;
	private String password;
	/**
	 * True when the intent carries no "accountname" extra; it decides whether OK reads URL and
	 * user name from the fields and whether an authorization failure still finishes the login.
	 */
	private boolean newAccount;
	/**
	 * Set by discovery and cast to WebCalResource in finishLogin, which gives it the account and
	 * saves it.
	 */
	private AbstractCalendarResource calendarResource;
	private AccountManager accountManager;
	private String accountName;
	/**
	 * KeyChain alias picked by the user; a non-null value makes onOkClick build a
	 * ClientCertSecret.
	 */
	private String clientCertAlias;
	/**
	 * Either "anonymous:" or "clientcert:"; it picks the SecretStore used during discovery and is
	 * stored as the account's authtoken_type.
	 */
	private Uri authTokenType;
	private StoredSecret secret;
	private AuthToken authToken;
	/**
	 * Server certificate that failed validation, written by the discovery thread before it posts
	 * showCertificateDialog and shown by the certificate dialog.
	 */
	private X509Certificate pendingCertificate;
	private Thread discoveryThread = null;
	/**
	 * Created with the activity, so it posts to the UI thread; the discovery thread and the
	 * KeyChain callback use it to touch views, and it doubles as the token for lookupRunnable.
	 */
	private Handler handler = new Handler();
	/**
	 * Set by lookupRunnable when the URL fails validation; it shortens the next lookup delay from
	 * 1500 to 100 ms so the error clears quickly.
	 */
	private boolean urlInvalid = false;
	/**
	 * OR-ed with the "rw" result of the account name screen and stored as the "RO" user data
	 * value.
	 */
	private boolean readOnly = false;
	/**
	 * Inverse of the picker's "changed_color_or_name" flag; only saved and restored in instance
	 * state.
	 */
	private boolean updateColorOrNames = true;
	/**
	 * Certificate the user accepted; it is added to the feed during discovery and stored as the
	 * account's "CERT" value.
	 */
	private X509Certificate trustedCertificate = null;
	/**
	 * Set when an accepted certificate does not match the host name; discovery then uses
	 * AllowAllHostnameVerifier and the account stores it as no_hostname_verification.
	 */
	private boolean noHostVerification = false;

	/**
	 * The calendar lists below are parallel: index i in names, URLs, descriptions and colors
	 * describes the same calendar.
	 */
	private ArrayList<String> calendarNames = new ArrayList<String>(); // stores the calendar names

	private ArrayList<String> calendarUrls = new ArrayList<String>(); // stores the calendar URLs

	private ArrayList<String> calendarDescriptions = new ArrayList<String>(); // stores the calendar descriptions

	/**
	 * The stored keys are indexes into the parallel lists; finishLogin checks each index with
	 * contains.
	 */
	private ArrayList<Integer> selectedCalendars = new ArrayList<Integer>(); // stores the keys of the calendars,

	// which are selected

	private ArrayList<Integer> calendarColors = new ArrayList<Integer>(); // stores the colors of the calendars

	// this color palette is used when no user set colors are available. Since it's used again after the last color
	// the colors are arranged that neighbors are quite different in hue.
	public final static int[] paletteColors = new int[] { 0xffC00000, 0xff00C000, 0xff0000C0, 0xffC0C000, 0xff00C0C0, 0xffC000C0,
		0xff804000, 0xff008040, 0xff400080, 0xff800040, 0xff408000, 0xff004080, 0xff800000, 0xff008000, 0xff000080, 0xff808000, 0xff800080, 0xff008080,
		0xffff0000, 0xff00ff00, 0xff0000ff, 0xffff8000, 0xff80ff00, 0xff8000ff, 0xffff0080, 0xff00ff80, 0xff0080ff };

	// matches IP addresses with leading zeros in their parts
	private static final Pattern ipAddressPattern = Pattern.compile("((://)?)0*([0-9]+\\.)0*([0-9]+\\.)0*([0-9]+\\.)0*([0-9]+)");
	private static final Pattern mailAddressPattern = Pattern.compile("mailto:(.*)");


	/**
	 * Debounced URL check. An empty field only clears the error, a URL with a host starts a
	 * DnsLookupTask that answers in onResolved, and anything else shows the invalid URL message.
	 */
	private Runnable lookupRunnable = new Runnable()
	{
		/**
		 * Start DNS lookup.
		 */
		@Override
		public void run()
		{
			// null means the text failed validation and "" means the field is empty; both cases
			// are handled before the host is read.
			String url = getValidatedUrl();
			if (url != null)
			{
				if (url.length() <= 0)
				{
					clearError();
					return;
				}
				// A validated URL always starts with a scheme, so Uri.parse can find a host; when
				// it finds none, the code falls through to the invalid URL error.
				String hostname = Uri.parse(url).getHost();
				if (hostname != null)
				{
					urlInvalid = false;
					clearError();
					Logger.debug(TAG, "looking up host: " + hostname);
					new DnsLookupTask(WebCalAuthenticatorActivity.this).execute(hostname);
					return;
				}
			}
			// Reached both for a null validated URL and for a URL without a host.
			showError(getString(StringRes.invalid_url));
			urlInvalid = true;
		}
	};

	/**
	 * Reads the URL, account name, defaults and prefill values from the intent, builds the form,
	 * optionally hides the URL section for a preset provider, fills default options and schedules
	 * the first URL lookup.
	 */
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		accountManager = AccountManager.get(this);
		final Intent intent = getIntent();
		// The "url" extra wins over the intent's data URI.
		url = intent.getStringExtra("url");
		if (url == null)
		{
			url = intent.getDataString();
		}
		accountName = intent.getStringExtra("accountname");
		newAccount = accountName == null;
		// Default token type until onOkClick picks one.
		authTokenType = Uri.parse("anonymous:");

		final Bundle defaults = intent.getBundleExtra("defaults");

		// With defaults present but no provider name, the title keeps whatever the activity
		// already had.
		if (defaults != null)
		{
			String name = defaults.getString("provider_name");
			if (!TextUtils.isEmpty(name))
			{
				setTitle(getString(StringRes.setup_title, name));
			}
		}
		else
		{
			setTitle(getString(StringRes.setup_title, "WebCal"));
		}

		setContentView(LayoutRes.activity_authenticator);

		statusView = (TextView) findViewById(FragmentIds.status_text);
		urlField = (EditText) findViewById(FragmentIds.url_field);
		sslCheckBox = (CheckBox) findViewById(FragmentIds.use_ssl);
		userField = (EditText) findViewById(FragmentIds.username_field);
		passwordField = (EditText) findViewById(FragmentIds.password_field);

		// use anchor tags to handle link clicks.
		TextView docsLink = (TextView) findViewById(FragmentIds.help_text);
		if (docsLink != null)
		{
			docsLink.setMovementMethod(LinkMovementMethod.getInstance());
			docsLink.setText(Html.fromHtml(getString(StringRes.setup_help)));
		}


		((TextView) findViewById(FragmentIds.intro_text)).setText(getString(StringRes.setup_intro));

		// The URL section is hidden only when a URL is given, a provider name exists and hide_url
		// is "true"; a sign-up link is shown then if the intent provides one.
		if (!TextUtils.isEmpty(url) && defaults != null && !TextUtils.isEmpty(defaults.getString("provider_name"))
			&& Boolean.parseBoolean(defaults.getString("hide_url")))
		{
			urlField.setVisibility(View.GONE);
			findViewById(FragmentIds.url_label).setVisibility(View.GONE);
			sslCheckBox.setVisibility(View.GONE);
			findViewById(FragmentIds.help_text).setVisibility(View.GONE);
			statusView.setVisibility(View.GONE); // this may hide a valid error but
			// it's better to hide this than to display garbage
			((Button) findViewById(FragmentIds.client_cert_button)).setVisibility(View.GONE);
			findViewById(FragmentIds.drop_cert_button).setVisibility(View.GONE);
			findViewById(FragmentIds.client_cert_label).setVisibility(View.GONE);


			TextView signUpLink = (TextView) findViewById(FragmentIds.sign_up_link);
			String signUpUrl = intent.getStringExtra("sign_up_link");
			if (signUpLink != null && !TextUtils.isEmpty(signUpUrl))
			{
				signUpLink.setMovementMethod(LinkMovementMethod.getInstance());
				signUpLink.setText(Html.fromHtml(getString(StringRes.sign_up_text,
					defaults.getString("provider_name"), signUpUrl)));
				signUpLink.setVisibility(View.VISIBLE);

			}
		}

		// Only on a fresh start; a recreated activity gets its fields from onRestoreInstanceState.
		if (icicle == null)
		{
			if (!TextUtils.isEmpty(url))
			{
				Uri hostUri = Uri.parse(url);
				// The SSL box follows the scheme prefix, so both "https" and "webcals" check it.
				sslCheckBox.setChecked(hostUri.getScheme().startsWith("https") || hostUri.getScheme().startsWith("webcals"));
				if (!TextUtils.isEmpty(hostUri.getSchemeSpecificPart()))
				{
					urlField.setText(hostUri.getScheme() + ":" + hostUri.getSchemeSpecificPart());
				}
				// For an existing account the URL and SSL choice cannot be edited, and onOkClick
				// keeps the earlier URL.
				if (!newAccount)
				{
					urlField.setEnabled(false);
					sslCheckBox.setEnabled(false);
				}
			}

			// get setup options
			options = intent.getBundleExtra("defaults");
			// Defaults are written only for missing keys, so values supplied by the caller always
			// win.
			if (options == null)
			{
				options = new Bundle();
			}
			// set defaults
			if (!options.containsKey("fake_ios_user_agent"))
			{
				options.putString("fake_ios_user_agent", "false");
			}
			if (!options.containsKey("preemptive_auth"))
			{
				options.putString("preemptive_auth", getString(StringRes.preemptive_auth_default));
			}
			if (!options.containsKey("paranoid_tls"))
			{
				options.putString("paranoid_tls", "false");
			}
			if (!options.containsKey("convergence_workaround"))
			{
				// Falls back to an "enforce_dtend" value from the defaults, then to the resource
				// default.
				options.putString("convergence_workaround",
					options.containsKey("enforce_dtend") ? options.getString("enforce_dtend")
						: getString(StringRes.enforce_dtend_default));
			}

			username = intent.getStringExtra("username");
			password = intent.getStringExtra("password");
			// A prefilled user name moves focus to the password when a URL is known, and is locked
			// when a provider name is set.
			if (username != null)
			{
				userField.setText(username);
				if (!TextUtils.isEmpty(url))
				{
					passwordField.requestFocus();
					if (defaults != null && !TextUtils.isEmpty(defaults.getString("provider_name")))
					{
						userField.setEnabled(false);
					}
				}
			}
			if (password != null)
			{
				passwordField.setText(password);
			}
		}

		// run the lookup runnable in 100ms
		if (statusView.getVisibility() != View.GONE)
		{
			// Posting with the handler as token lets the text watcher cancel just these pending
			// lookups through removeCallbacksAndMessages(handler).
			handler.postAtTime(lookupRunnable, handler, SystemClock.uptimeMillis() + 100);
			urlField.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void afterTextChanged(Editable s)
				{
					// Client certificate controls are shown only for an SSL scheme with
					// authentication enabled on a device that is not legacy.
					final boolean hasUserOrPassword = ((CheckBox) findViewById(FragmentIds.requires_auth)).isChecked();
					String url = urlField.getText().toString();
					// Typing a scheme keeps the SSL box in step; a URL without a scheme leaves the
					// box unchanged.
					if (url.startsWith("https:") || url.startsWith("webcals:"))
					{
						sslCheckBox.setChecked(true);
						clientCertButton.setVisibility(!isLegacyDevice && hasUserOrPassword ? View.VISIBLE : View.GONE);
						findViewById(FragmentIds.client_cert_label).setVisibility(!isLegacyDevice && hasUserOrPassword ? View.VISIBLE : View.GONE);
						findViewById(FragmentIds.drop_cert_button).setVisibility(isLegacyDevice || !hasUserOrPassword ? View.GONE : View.VISIBLE);
					}
					else if (url.startsWith("http:") || url.startsWith("webcal:"))
					{
						sslCheckBox.setChecked(false);
						clientCertButton.setVisibility(View.GONE);
						findViewById(FragmentIds.client_cert_label).setVisibility(View.GONE);
						findViewById(FragmentIds.drop_cert_button).setVisibility(View.GONE);
					}

					// Each edit cancels the pending lookup and schedules a new one, so a DNS
					// lookup runs only after typing pauses for 1500 ms, or 100 ms after an invalid
					// URL.
					handler.removeCallbacksAndMessages(handler);
					handler.postAtTime(lookupRunnable, handler, SystemClock.uptimeMillis() + (urlInvalid ? 100 : 1500));
				}


				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}


				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}
			});
		}

		if (isLegacyDevice)
		{
			// disable client cert stuff
			clientCertButton = (Button) findViewById(FragmentIds.client_cert_button);
			// hide TLS client cert button
			clientCertButton.setVisibility(View.GONE);
			findViewById(FragmentIds.drop_cert_button).setVisibility(View.GONE);
			findViewById(FragmentIds.client_cert_label).setVisibility(View.GONE);
		}
		else
		{
			clientCertButton = (Button) findViewById(FragmentIds.client_cert_button);
			// The button shows the chosen alias or the pick prompt, and the drop button is enabled
			// only while an alias is set.
			clientCertButton.setText(TextUtils.isEmpty(clientCertAlias) ? getString(StringRes.pick_client_cert) : clientCertAlias);
			dropCertButton = (ImageButton) findViewById(FragmentIds.drop_cert_button);
			dropCertButton.setEnabled(!TextUtils.isEmpty(clientCertAlias));
			// Dropping the alias makes the next OK use an anonymous secret unless both user name
			// and password are filled in.
			dropCertButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Logger.verbose(TAG, "on drop");
					clientCertAlias = null;
					((Button) findViewById(FragmentIds.client_cert_button)).setText(StringRes.pick_client_cert);
					dropCertButton.setEnabled(false);
				}
			});
		}
	}

	/**
	 * 
	 * @return a valid url, an empty string if no url has been entered or <code>null</code> if the entered url isn't valid
	 */
	public String getValidatedUrl()
	{
		// Trims the text, returns "" for empty input and null when the pattern fails, then adds a
		// scheme and strips leading zeros from IPv4 parts when java.net.URI reports no host.
		String url = urlField.getText().toString().trim();
		if (url.length() == 0)
		{
			return "";
		}

		if (!url.matches("((http|webcal)(s?)://)?([a-zA-Z0-9-]+)((\\.[a-zA-Z0-9-]+)+)?(:\\d+)?(/.*)?"))
		{
			return null;
		}

		try
		{
			if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("webcal://") && !url.startsWith("webcals://"))
			{
				url = (sslCheckBox.isChecked() ? "https://" : "http://") + url;
			}
			if (URI.create(url).getHost() == null)
			{
				Matcher m = ipAddressPattern.matcher(url);
				if (m.find())
				{
					url = m.replaceFirst("$1$3$4$5$6");
					Logger.verbose(TAG, "fixed URL: " + url);
				}
			}
		}
		catch (IllegalArgumentException e)
		{
			// URI.create throws on characters such as a space; the URL is then percent-encoded
			// except for ":/.%", so a space becomes "%20".
			url = Uri.encode(url, ":/.%");
		}
		return url;
	}

	public void clearError()
	{
		// remove error message
		statusView.setVisibility(View.INVISIBLE);
	}

	public void showError(String errorMessage)
	{
		// set error message
		statusView.setText(errorMessage);
		statusView.setVisibility(View.VISIBLE);
	}

	/**
	 * Compares the exact name among the accounts of the given type only.
	 */
	private boolean accountExists(String accountName, String accountType)
	{
		Account[] allAccounts = accountManager.getAccountsByType(accountType);
		for (Account account : allAccounts)
		{
			if (account.name.equals(accountName))
			{
				return true;
			}
		}
		return false;
	}

	private void showNotSupported()
	{
		// Removing the progress dialog first keeps the spinner from staying over the error.
		removeDialog(DIALOG_PROGRESS);
		showDialog(DIALOG_NOTSUPPORTED);
	}

	private void showNoConnection()
	{
		try
		{
			removeDialog(DIALOG_PROGRESS);
			showDialog(DIALOG_NOCONNECTION);
		}
		catch (Exception e)
		{
			// to lazy to do some thread stuff, so catch exception which could happen, when dialog is triggered twice
		}
	}

	/**
	 * SHA1 digest of the DER encoding, written as colon-separated hex; any failure yields an empty
	 * string.
	 */
	private String getFingerprint(X509Certificate certificate)
	{
		try
		{
			byte[] encodedCertificate = certificate.getEncoded();
			byte[] sha1 = CertificateUtils.digest("SHA1", encodedCertificate);
			return CertificateUtils.toHex(":", sha1);
		}
		catch (Exception e)
		{
			// whatever happened, just don't return a fingerprint
		}
		return "";
	}

	private String getCertificateInfo(X509Certificate certificate)
	{
		// Builds the dialog text from subject CN, issuer CN and fingerprint; a null certificate
		// gives "".
		return certificate != null ? (getString(StringRes.cert_subject) + getCommonName(certificate.getSubjectX500Principal()) + "\n\n"
			+ getString(StringRes.cert_issuer) + getCommonName(certificate.getIssuerX500Principal()) + "\n\n" + getString(StringRes.cert_fingerprint)
			+ getFingerprint(certificate)) : "";
	}

	/**
	 * Splits the principal name on commas and appends the value of every part starting with CN=,
	 * cn= or Cn=; "CN=a,O=b" gives "a", and two CN parts are joined without a separator.
	 */
	private String getCommonName(X500Principal x500Principal)
	{
		String subjectCN = "";
		for (String part : x500Principal.getName().split(","))
		{
			if (part.startsWith("CN=") || part.startsWith("cn=") || part.startsWith("Cn="))
			{
				subjectCN += part.substring(3);
			}
		}
		return subjectCN;
	}

	/**
	 * Gets the error message for a given dialog id or <code>null</code> if there is none.
	 */
	private String getErrorMessage(int id)
	{
		// Maps an error dialog id to its message resource; DIALOG_PROGRESS and DIALOG_CERT fall to
		// the default and get null.
		int errorId;

		switch (id)
		{
			case DIALOG_NOCONNECTION:
				errorId = StringRes.error_no_connection;
				break;

			case DIALOG_UNAUTHORIZED:
				errorId = StringRes.error_unauthorized;
				break;

			case DIALOG_NOTSUPPORTED:
				errorId = StringRes.error_not_supported;
				break;

			case DIALOG_INVALIDHOSTNAME:
				errorId = StringRes.error_invalid_url;
				break;

			default:
				return null;
		}

		return getString(errorId);
	}

	private void loginSucceeded()
	{
		// Called on the UI thread after the calendar picker returns; url, username and
		// calendarResource must already be set.
		removeDialog(DIALOG_PROGRESS);
		Logger.info(TAG, "login succeded");


		URI uri = URI.create(url);

		if (TextUtils.isEmpty(accountName))
		{

			if (!username.contains("@"))
			{
				final String domainName = getString(StringRes.account_domain);
				if (!TextUtils.isEmpty(domainName))
				{
					accountName = username + "@" + domainName;
				}
				else
				{
					accountName = username + "@" + uri.getHost();
				}
			}
			else
			{
				accountName = username;
			}
		}

		// This checkbox is disabled while authentication is enabled, so an authenticated setup
		// always asks for a name through GetAccountNameActivity; otherwise the resource default
		// name is used and login finishes at once.
		CheckBox readOnly = (CheckBox) findViewById(FragmentIds.custom_account_name);
		if (readOnly.isChecked() || !readOnly.isEnabled())
		{
			Intent intent = new Intent(getBaseContext(), GetAccountNameActivity.class);
			intent.putExtra("aname", accountName);
			intent.putExtra("atype", getString(StringRes.account_type));
			intent.putExtra("rw", true);
			intent.putExtra("romessage", false);
			startActivityForResult(intent, ACCOUNT_NAME);
		}
		else
		{
			accountName = getString(StringRes.default_account_name);
			finishLogin();
		}
	}

	private void showCalendarSelection()
	{
		// Hands the parallel lists to MultiselectActivity; its result returns under
		// MULTISELECT_CALENDARS in onActivityResult.
		removeDialog(DIALOG_PROGRESS);
		Intent i = new Intent(getBaseContext(), MultiselectActivity.class);
		 
		i.putExtra("title",getString(StringRes.select_calendars_title));
		i.putExtra("back", getString(StringRes.back));
		// The forward button reads "finish" when select_is_last_step is "true", else "next".
		i.putExtra("next", getString(Boolean.parseBoolean(getString(StringRes.select_is_last_step)) ? StringRes.finish : StringRes.next));
		i.putExtra("multiselect",true);
		i.putExtra("allowmodify",true);
		i.putExtra("editcolor",true);
		i.putExtra("showsummary",true);
		i.putExtra("showcolors",true);
		// At least one calendar must stay selected, and select_all decides whether all start
		// selected.
		i.putExtra("minsel",1);
		i.putExtra("select_all", Boolean.parseBoolean(getString(StringRes.select_all_calendars)));
		i.putStringArrayListExtra("names", calendarNames);
		i.putIntegerArrayListExtra("keys", selectedCalendars);
		i.putIntegerArrayListExtra("colors", calendarColors);
		i.putStringArrayListExtra("summaries", calendarDescriptions);
		 
		startActivityForResult(i, MULTISELECT_CALENDARS);
		
		}

	/**
	 * Any resource value other than "true" (ignoring case) disables default sync, and with it
	 * calendar registration in finishLogin.
	 */
	public static boolean isSyncByDefault(Context context)
	{
		return Boolean.parseBoolean(context.getString(StringRes.sync_by_default));
	}

	public static boolean isLogEnabled(Context context)
	{
		return false;
	}

	private void showCertificateDialog()
	{
		// Removing the cached dialog forces onCreateDialog to rebuild it with the current
		// pendingCertificate, since managed dialogs are otherwise reused.
		removeDialog(DIALOG_PROGRESS);
		removeDialog(DIALOG_CERT);
		showDialog(DIALOG_CERT);
	}

	private void showUnauthorized()
	{
		try
		{
			removeDialog(DIALOG_PROGRESS);
			Logger.info(TAG, "unauthorized");
			// For an existing account an authorization failure still runs finishLogin; only a new
			// account gets the unauthorized dialog.
			if (!newAccount)
			{
				finishLogin();
			}
			else
			{
				showDialog(DIALOG_UNAUTHORIZED);
			}
		}
		catch (Exception e)
		{
			// to lazy to do some thread stuff, so catch exception which could happen, when dialog is triggered twice
		}
	}

	protected void finishLogin()
	{
		// Needs accountName, secret and calendarResource; when it creates a new account,
		// calendarUrls must hold at least one entry.
		Logger.info(TAG, "finishLogin()");

		// save data
		boolean syncByDefault = isSyncByDefault(this);
		final Account account = new Account(accountName, getString(StringRes.account_type));
		Logger.info(TAG, "account created");
		// True when no account of this name exists; for an existing account the user data,
		// password and sync flags are left alone.
		boolean accountCreated = !accountExists(accountName, getString(StringRes.account_type));
		if (accountCreated)
		{
			if (newAccount)
			{
				Bundle userData = new Bundle();

				userData.putString("URL", (calendarUrls.get(0).replaceFirst("http", "webcal")));
				// With the iOS option on, this fixed user agent string is stored; otherwise an
				// empty one.
				userData.putString("fake_user_agent", Boolean.parseBoolean(options.getString("fake_ios_user_agent"))
					? "iOS/5.0.1 (9A405) dataaccessd/1.0" : "");


				userData.putString("HOST", (calendarUrls.get(0).replaceFirst("http", "webcal")));
				if (Boolean.parseBoolean(options.getString("preemptive_auth")))
				{
					userData.putString("PREEMPTIVEAUTH", "true");
				}
				if (Boolean.parseBoolean(options.getString("convergence_workaround")))
				{
					userData.putString("enforce_dtend", "true");
				}
				userData.putString("USER", username);

				userData.putString("VERSION", "1");
				userData.putString("RO", Boolean.toString(readOnly));

				if (trustedCertificate != null)
				{
					userData.putString("CERT", CertificateUtils.encodeCertificate(trustedCertificate));
				}

				userData.putString("USER", username);
				userData.putString("PERIODICSYNC", "true");
				userData.putString("long_term_sync", "true");
				userData.putString("SYNCINTERVAL", getString(StringRes.sync_interval_default));
				userData.putString("long_term_sync_interval", getString(StringRes.long_term_sync_interval));
				userData.putString("SYNCRANGEPAST", getString(StringRes.sync_range_past));
				userData.putString("SYNCRANGEFUTURE", getString(StringRes.sync_range_future));
				userData.putString("long_term_sync_range_past", getString(StringRes.long_term_sync_range_past));
				userData.putString("long_term_sync_range_future", getString(StringRes.long_term_sync_range_future));

				userData.putString("sync_attendees", getString(StringRes.sync_attendees));

				userData.putString("authtoken_type", authTokenType.toString());
				Logger.info(TAG, "add account ");

				// The account is added with the secret's string form as password and this bundle.
				// The setUserData calls below then write each key again, and their values, such as
				// HOST set to url, long_term_sync "false" and sync_attendees "false", are the ones
				// that remain.
				accountManager.addAccountExplicitly(account, secret.toString(), userData);

				accountManager.setUserData(account, "URL", (calendarUrls.get(0).replaceFirst("http", "webcal")));
				accountManager.setUserData(account, "fake_user_agent", Boolean.parseBoolean(options.getString("fake_ios_user_agent"))
					? "iOS/5.0.1 (9A405) dataaccessd/1.0" : "");

				accountManager.setUserData(account, "HOST", url);
				if (Boolean.parseBoolean(options.getString("preemptive_auth")))
				{
					accountManager.setUserData(account, "PREEMPTIVEAUTH", "true");
				}
				if (Boolean.parseBoolean(options.getString("convergence_workaround")))
				{
					accountManager.setUserData(account, "enforce_dtend", "true");
				}
				accountManager.setUserData(account, "USER", username);
				accountManager.setUserData(account, "VERSION", "1");
				accountManager.setUserData(account, "RO", Boolean.toString(readOnly));

				if (trustedCertificate != null)
				{
					String strCertificate = CertificateUtils.encodeCertificate(trustedCertificate);
					accountManager.setUserData(account, "CERT", strCertificate);
				}

				accountManager.setUserData(account, "USER", username);
				accountManager.setUserData(account, "PERIODICSYNC", "true");
				accountManager.setUserData(account, "long_term_sync", "false");
				// Round-tripping through Long rejects a non-numeric resource with
				// NumberFormatException and normalises the digits, so "060" is stored as "60".
				accountManager.setUserData(account, "SYNCINTERVAL", Long.toString(Long.valueOf(getString(StringRes.sync_interval))));
				accountManager.setUserData(account, "long_term_sync_interval", getString(StringRes.long_term_sync_interval));
				accountManager.setUserData(account, "SYNCRANGEPAST", getString(StringRes.sync_range_past));
				accountManager.setUserData(account, "SYNCRANGEFUTURE", getString(StringRes.sync_range_future));
				accountManager.setUserData(account, "long_term_sync_range_past", getString(StringRes.long_term_sync_range_past));
				accountManager.setUserData(account, "long_term_sync_range_future", getString(StringRes.long_term_sync_range_future));

				accountManager.setUserData(account, "authtoken_type", authTokenType.toString());

				accountManager.setUserData(account, "sync_color_and_name", "true");
				accountManager.setUserData(account, "sync_attendees", "false");

				accountManager.setUserData(account, "no_hostname_verification", Boolean.toString(noHostVerification));
			}

			// The password is set even when addAccountExplicitly already received it.
			accountManager.setPassword(account, secret.toString());
			ContentResolver.setSyncAutomatically(account, "com.android.calendar", syncByDefault);
			// A positive value marks the account syncable; a negative one leaves its state
			// undetermined until sync asks.
			ContentResolver.setIsSyncable(account, "com.android.calendar", syncByDefault ? 1 : -1);
			Logger.info(TAG, "set sync auto");
		}

		CalendarManager cm = new CalendarManager(this, accountName, getString(StringRes.account_type));

		// Each calendar is added with its webcal URL, color and selection state; contains boxes i
		// to an Integer, so it matches the keys stored in selectedCalendars.
		for (int i = 0; i < calendarNames.size(); i++)
		{
			String calendarUrl = calendarUrls.get(i).replaceFirst("http", "webcal");
			if (syncByDefault)
			{
				cm.addCalendar(calendarNames.get(i), calendarUrl, calendarColors.get(i), selectedCalendars.contains(i));
			}
		}

		if (syncByDefault)
		{
			// Batched calendar inserts are written only after all calendars were added.
			cm.flushBatches();
		}

		final Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, getString(StringRes.account_type));

		// Gives name and type back to the AccountManager caller and to whoever started this
		// activity.
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
		CalendarAccountHelper.setupPeriodicSync(account,Long.valueOf(getString(StringRes.sync_interval)),new Bundle());
		((WebCalResource)calendarResource).setAccount(account);

		((WebCalResource)calendarResource).save(this);
		Logger.info(TAG, "finish");

		// The toast and the next steps screen appear only when this run created the account.
		if (accountCreated)
		{
			Toast.makeText(this, getString(StringRes.account_created), Toast.LENGTH_LONG).show();
			NextStepsActivity.start(this, getString(StringRes.next_steps_title),
				getString(StringRes.next_steps_message, getString(StringRes.app_name),
					org.dmfs.draterix.authenticator.AuthenticatorActivity.getAccountLabels(this, account)), account);
		}

		finish();

	}

	/**
	 * Runs discovery off the UI thread and writes a setup log that the show-log dialog button
	 * later reads. Every outcome is posted back through handler, so UI work never runs on this
	 * thread.
	 */
	public void discoverCalendar(final String calendarPath)
	{
		discoveryThread = new Thread()
		{
			public void run()
			{
				try
				{
					Logger.openLogFile(WebCalAuthenticatorActivity.this, "1-setup", false);
					Logger.setLogLevel(1);
					Logger.setLogTarget(2);
					Logger.info(TAG, "calendar discovery log:");
				}
				catch (IOException e)
				{
					Logger.error(TAG, "couldn't open log file", e);
				}

				isLogEnabled(WebCalAuthenticatorActivity.this);
				isSyncByDefault(WebCalAuthenticatorActivity.this);

				WebCalFeed feed = new WebCalFeed(WebCalAuthenticatorActivity.this, calendarPath.startsWith("webcal") ? calendarPath.replaceFirst("webcal",
					"http") : calendarPath, true);

				// enable Workaround, if requested
				if (Boolean.parseBoolean(options.getString("fake_ios_user_agent")))
				{
					// The iOS user agent is set without a CertificateHandler; the normal agent
					// comes with one bound to the application context.
					feed.setUserAgent("iOS/5.0.1 (9A405) dataaccessd/1.0", null);
				}
				else
				{
					feed.setUserAgent(getString(StringRes.user_agent), new CertificateHandler(getApplicationContext()));
				}

				if (trustedCertificate != null)
				{
					feed.addServerCertificate(trustedCertificate);
				}


				try
				{
					// The token type chosen in onOkClick selects the SecretStore; its sync
					// authenticator for the secret must be an AuthMethodProvider, or the cast
					// throws into the generic catch.
					HttpClientAuthenticator authenticator = ((AuthMethodProvider) SecretStore.forTokenType(WebCalAuthenticatorActivity.this, authTokenType.toString())
						.getSyncAuthenticatorForSecret(WebCalAuthenticatorActivity.this, secret)).httpAuthenticator(WebCalAuthenticatorActivity.this);

					if (noHostVerification)
					{
						feed.setHostnameVerifier(new AllowAllHostnameVerifier());
					}
					// Uses the trust store of CertificateTrustManager, which also holds
					// certificates accepted earlier through the certificate dialog.
					feed.setKeyStore(new CertificateTrustManager(WebCalAuthenticatorActivity.this).trustStore);
					feed.setParanoidTls(Boolean.parseBoolean(options.getString("paranoid_tls")));

					feed.configureClient(authenticator);

					// Called after configureClient, with preemptive authentication taken from the
					// options.
					feed.setAuthSchemeFactory(authenticator.getAuthSchemeFactory(), Boolean.parseBoolean(options.getString("preemptive_auth")));

					if (Build.VERSION.SDK_INT < 14)
					{
						// prior 4.0 we will need a custom trust store, that is why we need to add the possibly
						// trusted certy manually
						if (trustedCertificate != null)
						{
							feed.addServerCertificate(trustedCertificate);
						}
					}

					// A negative support check ends discovery with the not-supported dialog.
					if (feed.checkDavSupport())
					{
						// OK, that's a webcal server
					}
					else
					{
						// sorry, it's not a webcal server
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								showNotSupported();
							}
						});
						return;
					}

					calendarResource = feed.discoverCalendar();

					// Lists are rebuilt from scratch, so a retry after accepting a certificate
					// does not leave duplicates.
					calendarNames.clear();
					calendarDescriptions.clear();
					calendarUrls.clear();
					selectedCalendars.clear();
					calendarColors.clear();
					// right now we only support one calendar per webcal instance
					{
						// A random palette entry gives the single calendar its starting color.
						int colorIdx = (int) (Math.random() * paletteColors.length);
						URI uri;
						try
						{
							// The description is the URL path, or the raw string when it cannot be
							// parsed as a URI.
							uri = new URI(calendarPath);
							calendarDescriptions.add(uri.getPath());
						}
						catch (URISyntaxException e)
						{
							calendarDescriptions.add(calendarPath);
						}
						calendarUrls.add(calendarPath);
						calendarNames.add(calendarResource.getName());
						calendarColors.add(paletteColors[colorIdx]);
						colorIdx = (colorIdx + 1) % paletteColors.length;
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
									showCalendarSelection();
							}
						});
						return;
					}
				}
				catch (ClientProtocolException e)
				{
					Logger.warn(TAG, "ClientProtocolException", e);
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showNoConnection();
						}
					});
					return;
				}
				catch (ProcessingException e)
				{
					// ProcessingException is treated as an authorization failure.
					Logger.warn(TAG, "Authorization error", e);
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showUnauthorized();
						}
					});
					return;
				}
				catch (CertificateValidationException e)
				{
					// The rejected certificate is kept for the dialog; accepting it adds it to the
					// trust store and restarts discovery.
					pendingCertificate = e.getCertificate();
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showCertificateDialog();
						}
					});
					return;
				}
				catch (SSLException e)
				{
					Logger.error(TAG, "ssl error", e);
					Throwable cause = e.getCause();
					// Looks two causes deep for a CertPathValidatorException with a path and
					// offers the path's first certificate; anything else is reported as no
					// connection.
					if (cause instanceof CertificateException)
					{
						Throwable exCause = cause.getCause();
						if (exCause instanceof CertPathValidatorException)
						{
							CertPath certPath = ((CertPathValidatorException) exCause).getCertPath();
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
								return;
							}
						}
					}
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showNoConnection();
						}
					});
					return;
				}
				catch (Exception e)
				{
					Logger.warn(TAG, "error", e);
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showNoConnection();
						}
					});
					return;
				}
				finally
				{
					// Runs on every return path, so the log file is closed before the user can
					// open it from an error dialog.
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

		discoveryThread.start();
	}

	/**
	 * Lookups finish out of order, so a result counts only if its host still equals the host of
	 * the current field text.
	 */
	@Override
	public void onResolved(String host, InetAddress address)
	{
		String url = getValidatedUrl();
		if (address == null && !TextUtils.isEmpty(url) && host.equals(Uri.parse(url).getHost()))
		{
			// set error message
			showError(getString(StringRes.unknown_host));
		}
		else if (!TextUtils.isEmpty(url) && host.equals(Uri.parse(url).getHost()))
		{
			// remove error message
			clearError();
		}
	}

	/**
	 * Called when the user enables or disables the user or password field.
	 * 
	 * @param view
	 *            The pressed view.
	 */
	public void authenticateClick(View view)
	{
		// Turning authentication on disables the custom account name box, which loginSucceeded
		// reads as a request to ask for the name.
		CheckBox box = (CheckBox) view;
		final boolean checked = box.isChecked();
		final boolean usingSSl = sslCheckBox.isChecked();

		((CheckBox) findViewById(FragmentIds.custom_account_name)).setEnabled(!checked);
		userField.setVisibility(checked ? View.VISIBLE : View.GONE);
		passwordField.setVisibility(checked ? View.VISIBLE : View.GONE);
		findViewById(FragmentIds.username_label).setVisibility(checked ? View.VISIBLE : View.GONE);
		findViewById(FragmentIds.password_label).setVisibility(checked ? View.VISIBLE : View.GONE);
		// Certificate controls need authentication, SSL and a device that is not legacy; the drop
		// button uses the negated condition.
		clientCertButton.setVisibility(checked && usingSSl && !isLegacyDevice ? View.VISIBLE : View.GONE);
		findViewById(FragmentIds.client_cert_label).setVisibility(checked && usingSSl && !isLegacyDevice ? View.VISIBLE : View.GONE);
		findViewById(FragmentIds.drop_cert_button).setVisibility(!checked || !usingSSl || isLegacyDevice ? View.GONE : View.VISIBLE);
	}

	/**
	 * Called when the user enables or disables SSL.
	 * 
	 * @param view
	 *            The pressed view.
	 */
	public void clickUseSsl(View view)
	{
		String url = urlField.getText().toString().trim();
		final boolean usingSSl = sslCheckBox.isChecked();
		// Switches only a matching scheme prefix; "http:" does not match "https:" because of the
		// colon, and "webcal:" becomes "webcals:". The new text also triggers the text watcher and
		// a fresh lookup.
		if (url.startsWith("http:") && usingSSl)
		{
			urlField.setText(url.replaceFirst("http:", "https:"));
		}
		else if (url.startsWith("https:") && !usingSSl)
		{
			urlField.setText(url.replaceFirst("https:", "http:"));
		}
		else if (url.startsWith("webcal:") && usingSSl)
		{
			urlField.setText(url.replaceFirst("webcal:", "webcals:"));
		}
		else if (url.startsWith("webcals:") && !usingSSl)
		{
			urlField.setText(url.replaceFirst("webcals:", "webcal:"));
		}

		final boolean hasUserOrPassword = ((CheckBox) findViewById(FragmentIds.requires_auth)).isChecked();

		clientCertButton.setVisibility(hasUserOrPassword && usingSSl && !isLegacyDevice ? View.VISIBLE : View.GONE);
		findViewById(FragmentIds.client_cert_label).setVisibility(hasUserOrPassword && usingSSl && !isLegacyDevice ? View.VISIBLE : View.GONE);
		findViewById(FragmentIds.drop_cert_button).setVisibility(!hasUserOrPassword || !usingSSl || isLegacyDevice ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case ACCOUNT_NAME:
				if (resultCode == RESULT_OK)
				{
					accountName = data.getStringExtra("aname");
					// The returned "rw" flag defaults to true when missing.
					readOnly |= data.getBooleanExtra("rw", true);
					finishLogin();
				}
				else
				{
					// Backing out of the name screen returns to the calendar picker.
					showCalendarSelection();
				}
				break;
			case MULTISELECT_CALENDARS:
				if (resultCode == RESULT_OK)
				{
					// calendarUrls and calendarDescriptions are kept, so finishLogin pairs the
					// returned names, colors and keys with them by index.
					calendarNames = data.getStringArrayListExtra("names");
					selectedCalendars = data.getIntegerArrayListExtra("keys");
					calendarColors = data.getIntegerArrayListExtra("colors");
					updateColorOrNames = !data.getBooleanExtra("changed_color_or_name", false);
					// The progress dialog appears here, and loginSucceeded removes it again before
					// going on.
					showDialog(DIALOG_PROGRESS);
					loginSucceeded();
				}
				break;
			case SETUP_OPTIONS:
				if (resultCode == RESULT_OK)
				{
					// Replaces the whole options bundle with the values returned by
					// SetupOptionsActivity.
					options = data.getBundleExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES");
				}
				break;
		}
	}


	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_PROGRESS:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(StringRes.progress_message));
				progress.setIndeterminate(true);
				// Canceling interrupts discovery and closes the activity only when a discovery
				// thread was started.
				progress.setCancelable(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (discoveryThread != null)
						{
							discoveryThread.interrupt();
							finish();
						}
					}
				});
				return progress;
			case DIALOG_NOCONNECTION:
			case DIALOG_UNAUTHORIZED:
			case DIALOG_NOTSUPPORTED:
			case DIALOG_INVALIDHOSTNAME:
				// All four error dialogs share this builder; the message comes from
				// getErrorMessage.
				return new AlertDialog.Builder(this).setTitle(getString(StringRes.error_title)).setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getErrorMessage(id))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						// do nothing
						}

					}).setNeutralButton(StringRes.show_log, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							try
							{
								// Copies the setup log in 64 KiB chunks until read returns no
								// bytes, then shows the whole text in a bug notification that
								// offers a send button.
								InputStream is = Logger.readLogFile(WebCalAuthenticatorActivity.this, "1-setup.log");
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								byte[] b = new byte[65536];
								int read = is.read(b, 0, 65536);
								for (; read > 0; read = is.read(b, 0, 65536))
								{
									baos.write(b, 0, read);
								}
								is.close();

								BugNotification.Builder b1 = new BugNotification.Builder(WebCalAuthenticatorActivity.this);
								b1.setTitle("Log " + "1-setup.log");
								b1.setMessage(baos.toString());
								b1.setForceEnable(true);
								b1.setShowSendButton(true);

								b1.display(false);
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
			case DIALOG_CERT:
				String certInfo =
					pendingCertificate != null ? getCertificateInfo(pendingCertificate) : "Could not retrieve certificate.";
				return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(StringRes.untrusted_cert_title))
					.setMessage(getString(StringRes.untrusted_cert_message) + certInfo)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Accepting trusts the certificate for this run and saves it to the
							// trust store. It then checks the certificate against the URL host,
							// disables host verification when that check throws, and restarts
							// discovery; save errors are only printed.
							removeDialog(DIALOG_CERT);
							showDialog(DIALOG_PROGRESS);
							trustedCertificate = pendingCertificate;
							try
							{
								new CertificateTrustManager(WebCalAuthenticatorActivity.this).addCertificate(pendingCertificate).save();
								try
								{
									// The host comes from the current field text, not from the url
									// field.
									String host = Uri.parse(getValidatedUrl()).getHost();
									TlsSocketFactory.defaultVerifier.verify(host, pendingCertificate);
								}
								catch (SSLException ex)
								{
									noHostVerification = true;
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
							discoverCalendar(url);
						}
					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
					{
						// Declining only dismisses the dialog; the progress dialog is already
						// gone, so the user can edit the form.
						@Override
						public void onClick(DialogInterface dialog, int which)
						{

						}
					}).create();
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(LayoutIds.authenticator_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == FragmentIds.menu_options)
		{
			// show the preferences activity
			Intent intent = new Intent(this, SetupOptionsActivity.class);
			intent.putExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES", options);
			// 3 equals SETUP_OPTIONS, so the result arrives in that onActivityResult case.
			startActivityForResult(intent, 3);
			return true;
		}
		else if (item.getItemId() == FragmentIds.menu_about)
		{
			// show about dialog
			AboutDialog about = new AboutDialog(this);
			// Defaults come first; content and text are then set from the about asset and
			// resource.
			about.setDefaults();
			about.setContent(AboutDialog.AssetPath.of("about.html"));
			about.setText(AboutDialog.AboutText.of(StringRes.about_text));
			about.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called when the OK button is clicked.
	 * 
	 * @param view
	 *            The pressed view.
	 */
	public void onOkClick(View view)
	{

		// For a new account the URL and user name come from the fields and any old account name is
		// cleared; an existing account keeps them and only reads the password.
		if (newAccount)
		{
			accountName = null;

			String url = getValidatedUrl();
			// TextUtils.isEmpty covers both invalid input (null) and an empty field ("").
			if (TextUtils.isEmpty(url))
			{
				Logger.verbose(TAG, "invalid url: " + url);
				showDialog(DIALOG_INVALIDHOSTNAME);
				return;
			}

			this.url = url;
			username = userField.getText().toString().trim();
		}

		password = passwordField.getText().toString();
		showDialog(DIALOG_PROGRESS);

		CheckBox requireLogin = (CheckBox) findViewById(FragmentIds.requires_auth);
		if (requireLogin.isChecked())
		{
			// An alias, or both user name and password, gives a "clientcert:" secret, so
			// password-only logins use that type with a null alias; anything less is anonymous.
			if (clientCertAlias != null || (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)))
			{
				authTokenType = Uri.parse("clientcert:");
				secret = new ClientCertSecret(this, username, password, clientCertAlias, null);
			}
			else
			{
				authTokenType = Uri.parse("anonymous:");
				secret = new AnonymousSecret(this);
			}
		}
		else
		{
			authTokenType = Uri.parse("anonymous:");
			secret = new AnonymousSecret(this);
		}

		discoverCalendar(url);
	}

	@SuppressLint("NewApi")
	public void onPickClientCert(View view)
	{
		String url = getValidatedUrl();
		// Cleared before the chooser opens, so a cancelled choice leaves no alias.
		clientCertAlias = null;

		String hostName = null;
		int port = -1;
		// An invalid URL leaves no host hint and port -1 for the chooser.
		if (url != null)
		{
			Uri uri = Uri.parse(url);
			hostName = uri.getHost();
			port = uri.getPort();
		}

		KeyChain.choosePrivateKeyAlias(this, new KeyChainAliasCallback()
		{
			@Override
			public void alias(String alias)
			{
				clientCertAlias = alias;
				// The callback's thread is not taken to be the UI thread, so the buttons are
				// updated through the handler.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						clientCertButton.setText(TextUtils.isEmpty(clientCertAlias) ? getString(StringRes.pick_client_cert) : clientCertAlias);
						dropCertButton.setEnabled(!TextUtils.isEmpty(clientCertAlias));
					}
				});
			}
		}, new String[] { "RSA" }, null, hostName, port, null);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// A missing options bundle becomes empty, so later reads return null strings that parse as
		// false.
		options = savedInstanceState.getBundle("_options");
		if (options == null)
		{
			options = new Bundle();
		}

		calendarUrls = savedInstanceState.getStringArrayList("_urls");
		calendarNames = savedInstanceState.getStringArrayList("_names");
		calendarColors = savedInstanceState.getIntegerArrayList("_colors");
		calendarDescriptions = savedInstanceState.getStringArrayList("_descriptions");
		selectedCalendars = savedInstanceState.getIntegerArrayList("_selected");
		username = savedInstanceState.getString("_user");
		password = savedInstanceState.getString("_pass");
		url = savedInstanceState.getString("murl");
		calendarResource = savedInstanceState.getParcelable("_caldata");
		updateColorOrNames = savedInstanceState.getBoolean("_update_color_or_names", true);
		clientCertAlias = savedInstanceState.getString("_alias");
		accountName = savedInstanceState.getString("_accountname");
		authTokenType = savedInstanceState.getParcelable("_authtokentype");
		authToken = savedInstanceState.getParcelable("_authtoken");
		noHostVerification = savedInstanceState.getBoolean("_noHostVerification");
		// Parcels do not carry a Context, so the restored token and secret get this activity
		// again.
		if (authToken != null)
		{
			authToken.setContext(this);
		}
		secret = savedInstanceState.getParcelable("_secret");
		if (secret != null)
		{
			secret.setContext(this);
		}
		trustedCertificate = CertificateUtils.decodeCertificate(savedInstanceState.getString("_cert"));
	}

	@Override
	public void onSaveInstanceState(Bundle outstate)
	{
		// Keys here must match those read in onRestoreInstanceState; the certificate is stored as
		// an encoded string, and only when one exists.
		super.onSaveInstanceState(outstate);
		outstate.putBundle("_options", options);
		outstate.putStringArrayList("_urls", calendarUrls);
		outstate.putStringArrayList("_names", calendarNames);
		outstate.putIntegerArrayList("_colors", calendarColors);
		outstate.putStringArrayList("_descriptions", calendarDescriptions);
		outstate.putIntegerArrayList("_selected", selectedCalendars);
		outstate.putString("murl", url);
		outstate.putString("_user", username);
		outstate.putString("_pass", password);
		outstate.putParcelable("_caldata", calendarResource);
		outstate.putBoolean("_update_color_or_names", updateColorOrNames);
		outstate.putBoolean("_noHostVerification", noHostVerification);
		outstate.putParcelable("_secret", secret);
		outstate.putParcelable("_authtoken", authToken);
		outstate.putString("_alias", clientCertAlias);
		outstate.putString("_accountname", accountName);
		outstate.putParcelable("_authtokentype", authTokenType);
		if (trustedCertificate != null)
		{
			outstate.putString("_cert", CertificateUtils.encodeCertificate(trustedCertificate));
		}
	}

	/**
	 * Request codes for startActivityForResult; they may reuse dialog id values because the two
	 * sets never mix.
	 */
	private static final int ACCOUNT_NAME = 1, MULTISELECT_CALENDARS = 2, SETUP_OPTIONS = 3;

	private static final int DIALOG_PROGRESS = 1, DIALOG_NOCONNECTION = 2, DIALOG_UNAUTHORIZED = 3, DIALOG_NOTSUPPORTED = 4, DIALOG_CERT = 5,
			DIALOG_INVALIDHOSTNAME = 6;


}
