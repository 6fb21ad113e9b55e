/*
 * Runs the OAuth-based setup of a CalDAV account: onCreate starts an AuthFlow whose grant comes
 * back through accept, which fetches a token on a worker thread and then calls startDiscovery.
 * Discovery lists the server's calendars into parallel lists and shows a multi-select screen; its
 * result leads to onLoginSucceeded, an optional account-name screen and finally finishLogin3.
 * finishLogin3 writes the account to AccountManager, and CalendarSetupTask inserts the selected
 * calendars and task lists. Background threads never touch the UI directly; each outcome is posted
 * to the main-thread handler, which shows numbered dialogs (1 progress, 2/3/4/6 errors, 5
 * certificate prompt). Instance state is saved and restored under fixed bundle keys so the flow
 * survives recreation.
 */
package org.dmfs.caldav.authenticator;

import android.accounts.Account;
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import caldav.res.FragmentIds;
import caldav.res.LayoutIds;
import caldav.res.LayoutRes;
import caldav.res.StringRes;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.security.auth.x500.X500Principal;

import ui.contract.CagedSource;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.android.nextsteps.NextStepsActivity;
import org.dmfs.authenticator.SetupOptionsActivity;
import org.dmfs.bugNotifications.BugNotification;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.AbstractCalendarResource.ComponentType;
import org.dmfs.dav.resources.PrivilegeSupport;
import org.dmfs.dav.resources.CalDavCalendarResource;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.dmfs.webcal.WebCalResource;

import discovery.DiscoveryUrl;

import entity.BoolValueEntity;

import oauth.AuthProvider;
import oauth.Credentials;
import oauth.DavSession;
import oauth.EndpointUris;
import oauth.EntityProvider;
import oauth.ExtendedPropertiesHolder;
import oauth.ExtendedProperty;
import oauth.TokenResponse;

import parametertypes.AttendeeWriter;

import parameters.PromptValue;

import converters.PromptDefaults;

import app.dav2.CalDavClient;
import app.dav2.CertificateHandler;
import app.dav2.CertificateTrustManager;
import app.dav2.CertificateValidationException;

import errors.AuthFailureException;
import errors.ProcessingException;

import httpauth.HttpClientAuthenticator;

import auth.AuthMethodProvider;
import auth.AuthTokenException;
import auth.SecretStore;

import sync.ProviderTaskStore;
import sync.adapter.CalendarAccountHelper;

import calendar.sync.CalendarManager;

import logging.Logger;

import util.CertificateUtils;

import services.OAuth2Endpoints;

import authflow.AuthFlow;
import authflow.ServiceConfigProvider;

import requests.AuthRequest;

import optionvalues.OptionBuilder;
import optionvalues.OptionValue;

import keys.OptionKeys;

import mappers.Mapper;

import hints.LoginHint;

import cages.StateCage;

import durations.Timeouts;

import about.AboutDialog;

import retry.RetryHandler;
import httpurlconnection.HttpUrlConnectionExecutor;
import timeouts.TimeoutExecutor;
import connections.ConnectionFactory;
import retrypolicy.RetryCount;
import exceptions.AccountServiceException;
import exceptions.AuthException;

/**
 * Activity which displays login screen to the user.
 * 
 */
public class NewOAuthAuthenticatorActivity extends FragmentActivity implements CagedSource.Receiver<AuthProvider.Factory>
{

	/** Colors assigned to calendars that don't provide a color. **/
	public static final int[] CALENDAR_COLORS = { -4194304, -16728064, -16777024, -4145152, -16727872, -4194112, -8372224, -16744384,
		-12582784, -8388544, -12550144, -16760704, -8388608, -16744448, -16777088, -8355840, -8388480, -16744320, -65536, -16711936,
		-16776961, -32768, -8323328, -8388353, -65408, -16711808, -16744193 };

	/** The tag used to log to adb console. **/
	private static final String TAG = "org.dmfs.caldav.autheticator.AuthenticatorActivity";
	/**
	 * Login prompt value sent with the auth request; onCreate picks "select_account" when the data
	 * string contains "google" and "login" otherwise.
	 */
	private final AttendeeWriter<CharSequence> prompt = new PromptValue<>("prompt", PromptDefaults.TEXT);

	static
	{
		Pattern.compile("((://)?)0*([0-9]+\\.)0*([0-9]\\.)0*([0-9]\\.)0*([0-9])");
	}

	/**
	 * Matches a whole "mailto:" URL and captures everything after the scheme in group 1, which
	 * discovery URL-decodes into an account name.
	 */
	private static final Pattern MAILTO_PATTERN = Pattern.compile("mailto:(.*)");

	/**
	 * Builds the endpoint provider by reflection from a class name held in a string resource; the
	 * class needs a public no-argument constructor. Any of the three reflection failures is
	 * rethrown as IllegalArgumentException, so onCreate fails immediately when the resource is
	 * misconfigured.
	 */
	private static OAuth2Endpoints newServiceDetailsProvider(Context context)
	{
		try
		{
			String className = context.getString(StringRes.oauth2_service_details_provider);
			return ((OAuth2Endpoints) Class.forName(className).newInstance());
		}
		catch (InstantiationException e)
		{
			throw new IllegalArgumentException("can't instanciate OAuth2ServiceDetailsProvider", e);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalArgumentException("can't instanciate OAuth2ServiceDetailsProvider", e);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalArgumentException("can't instanciate OAuth2ServiceDetailsProvider", e);
		}

	}

	/**
	 * Root URL for discovery, first read from the "url" intent extra; it is also stored on the
	 * account as both URL and HOST and supplies the host for a derived account name.
	 */
	private String serviceUrl;

	/**
	 * Certificate the server presented when validation failed; dialog 5 shows its details and
	 * copies it into trustedCertificate if the user agrees.
	 */
	private X509Certificate sslCertificate;

	private String addressBookUrl;

	private ServiceConfigProvider serviceConfig;

	private OAuth2Secret secret;

	private OAuth2AuthToken authToken;
	private Uri dataUri;
	/**
	 * Written by the token thread in accept and read by startDiscovery to build the secret and
	 * access token, so discovery must not start before that fetch succeeds.
	 */
	private TokenResponse tokenResponse;
	/**
	 * Entity provider created from ServiceConfig in onCreate; both the auth request and the token
	 * fetch in accept use it.
	 */
	private EntityProvider davAccess;

	/**
	 * Holds the auth grant state across recreation; when a grant is ready it is delivered to
	 * accept on this activity.
	 */
	private CagedSource<AuthProvider.Factory> grantState;

	/**
	 * Current discovery thread; the progress dialog's cancel listener interrupts it and finishes
	 * the activity.
	 */
	private Thread workerThread = null;

	/**
	 * Stored as the account's "RO" flag and passed to the account-name screen as "romessage".
	 */
	private boolean readOnly = false;

	/**
	 * Created on the thread that constructs the activity, so runnables posted from worker threads
	 * run on the main thread, where dialogs may be shown.
	 */
	private Handler handler = new Handler();
	/**
	 * True when the intent carried no "accountname"; decides whether finishLogin3 creates a full
	 * account or only updates the password, and whether an auth failure shows an error.
	 */
	private boolean isNewAccount;

	private String drateRixUrl;

	private String principalUrl;

	/**
	 * Writes the discovered resources into the calendar provider and, when present, the task
	 * provider, off the main thread. It reads the outer accountName, calendars and selectedKeys,
	 * so those must be final before execute is called.
	 */
	private final class CalendarSetupTask extends AsyncTask<Void, Void, Void>
	{
		private NewOAuthAuthenticatorActivity activity;


		public CalendarSetupTask(NewOAuthAuthenticatorActivity activity)
		{
			super();
			this.activity = activity;
		}


		@Override
		protected Void doInBackground(Void... params)
		{
			// Both feature checks are read again here rather than passed in, so they match the
			// checks finishLogin3 used when it chose the sync flags.
			boolean setupTasks = AuthenticatorActivity.hasOpenTasks(activity);
			boolean setupCalendars = AuthenticatorActivity.isCalendarSyncEnabled(activity);
			String authority = AuthenticatorActivity.getOpenTasksAuthority(NewOAuthAuthenticatorActivity.this);

			CalendarManager mgr = new CalendarManager(activity, accountName, getString(StringRes.account_type));
			final ProviderTaskStore taskStore = setupTasks ? new ProviderTaskStore(activity, accountName, getString(StringRes.account_type), authority)
				: null;

			// Index i matches the position in the parallel name, color and key lists built during
			// discovery, which is why selectedKeys.contains(i) tells whether the user picked this
			// calendar.
			for (int i = 0; i < calendars.size(); ++i)
			{
				AbstractCalendarResource calendar = calendars.get(i);
				String url = calendar.getUri().toString();
				boolean isReadOnly = false;

				if (calendar instanceof CalDavCalendarResource)
				{
					url = "caldav" + url.substring(4);
					CalDavCalendarResource caldavCalendar = (CalDavCalendarResource) calendar;
					// A CalDAV calendar is writable if any one of write, write-content, all or
					// write-acl is granted; otherwise it is stored as read-only.
					isReadOnly = !(caldavCalendar.hasPrivilege(PrivilegeSupport.Privilege.write)
							|| caldavCalendar.hasPrivilege(PrivilegeSupport.Privilege.write_content)
							|| caldavCalendar.hasPrivilege(PrivilegeSupport.Privilege.all) || caldavCalendar
								.hasPrivilege(PrivilegeSupport.Privilege.write_acl));
				}
				else if (calendar instanceof WebCalResource)
				{
					url = "webcal" + url.substring(4);
					((WebCalResource) calendar).save(activity);
					isReadOnly = true;
				}

				// A collection that only declares VTIMEZONE still qualifies, so it is inserted as
				// a calendar and, if tasks are set up, as a task list too.
				if (setupCalendars && (calendar.supportsComponent(ComponentType.VEVENT) || calendar.supportsComponent(ComponentType.VTIMEZONE)))
				{
					mgr.insertCalendar(calendar.getName(), url, calendar.getColor(), selectedKeys.contains(i), isReadOnly);
				}

				// Web calendars are never turned into task lists, even when they declare VTODO.
				if (setupTasks && (calendar.supportsComponent(ComponentType.VTODO) || calendar.supportsComponent(ComponentType.VTIMEZONE))
						&& !(calendar instanceof WebCalResource))
				{
					taskStore.insertList(calendar.getName(), url, calendar.getColor(), selectedKeys.contains(i));
				}
			}
			// Inserts are batched; nothing reaches the providers until these flush calls, so an
			// exception before them leaves no partial rows from this task.
			if (setupCalendars)
			{
				mgr.flushBatches();
			}
			if (setupTasks)
			{
				taskStore.flush();
			}

			return null;
		}

	}


	/**
	 * Receives the auth grant from the state cage. It shows the progress dialog after a short
	 * delay, exchanges the grant for tokens on a new thread and, on success, posts startDiscovery
	 * with the service URL back to the main thread.
	 */
	@Override
	@SuppressLint("NewApi")
	public void accept(final AuthProvider.Factory t)
	{
		if (isDestroyed())
		{
			return;
		}

		// Posted rather than shown directly, and it checks isDestroyed again because the activity
		// may close during the delay.
		handler.postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				if (!isDestroyed())
				{
					showDialog(1);
				}
			}

		}, 100);

		try
		{
			// The token fetch does network I/O, so it runs on its own thread and not on the main
			// thread.
			Thread t2 = new Thread(new Runnable()
			{

				@Override
				public void run()
				{
					if (isDestroyed())
					{
						return;
					}
					final ExtendedProperty tokenProvider = t.create(davAccess);
					try
					{
						// The fetch runs through a retrying executor chain; when all attempts
						// fail, one of the caught exceptions ends up in the handler below.
						tokenResponse = tokenProvider
								.fetch(new RetryHandler(new HttpUrlConnectionExecutor(new TimeoutExecutor(new ConnectionFactory(), 5000, 4000)),
									new RetryCount(5)));
					}
					catch (IOException | AuthException | AccountServiceException e)
					{
						// A failed token fetch closes the setup screen without showing an error
						// dialog.
						Logger.warn("taltevel", "Could not retrieve auth token", e);
						finish();
						return;
					}

					// Discovery is started through the handler, so its worker thread and dialogs
					// are created from the main thread.
					handler.postDelayed(new Runnable()
					{

						@Override
						public void run()
						{
							if (!isDestroyed())
							{
								startDiscovery(serviceUrl);
							}
						}
					}, 100);
				}
			});
			t2.start();
		}
		catch (Exception e)
		{
			finish();
		}

	}

	/**
	 * Handles results from three child screens: request 1 is the account-name screen, 2 the
	 * calendar multi-select and 3 the setup options. Each call writes to its own log file
	 * "1-setup2". If any branch throws, that log is shown as a bug notification and the activity
	 * finishes; the log is closed in every case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data2)
	{
		try
		{
			Logger.openLog(this, "1-setup2", true);
			Logger.setLogLevel(1);
			Logger.setRotationCount(2);
			Logger.info(TAG, "activity result log:");
		}
		catch (IOException e)
		{
			Logger.error(TAG, "couldn't open log file", e);
		}
		super.onActivityResult(requestCode, resultCode, data2);
		try
		{
			switch (requestCode)
			{
				// Account-name screen: OK takes the chosen name and completes the account; cancel
				// returns the user to the calendar list.
				case 1:
					if (resultCode == RESULT_OK)
					{
						accountName = data2.getStringExtra("aname");
						readOnly |= data2.getBooleanExtra("rw", true);
						finishLogin3();
					}
					else
					{
						showCalendarSelection();
					}
					break;

				// Calendar multi-select: the returned lists replace the discovery lists so the
				// user's edits to names, colors and selection reach account setup.
				case 2:
					if (resultCode == RESULT_OK)
					{
						calendarNames = data2.getStringArrayListExtra("names");
						selectedKeys = data2.getIntegerArrayListExtra("keys");
						calendarColors = data2.getIntegerArrayListExtra("colors");
						// True when the user did not change any color or name; finishLogin3 writes
						// "sync_color_and_name" as false when this is false, so the user's edits
						// are not replaced by server values.
						updateColorOrNames = !data2.getBooleanExtra("changed_color_or_name", false);
						showDialog(1);
						onLoginSucceeded();
					}
					else
					{
						finish();
					}
					break;

				// Options screen: the returned bundle replaces options, which later decides the
				// user agent and the end-date workaround flag.
				case 3:
					if (resultCode == RESULT_OK)
					{
						options = data2.getBundleExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES");
					}
					break;
			}
		}
		catch (Exception e)
		{
			Logger.warn(TAG, "Exception", e);
			try
			{
				// Reads the whole log into memory in 64 KiB chunks until read returns no more
				// bytes, then shows it as a message that can be sent.
				InputStream logInputStream = Logger.openLogStream(this, "1-setup2.log");
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				byte[] buf = new byte[65536];
				int len = 0;
				while ((len = logInputStream.read(buf, 0, buf.length)) > 0)
				{
					bo.write(buf, 0, len);
				}
				logInputStream.close();
				BugNotification.Builder n = new BugNotification.Builder(this);
				n.setTitle("Log " + "1-setup2.log");
				n.setMessage(bo.toString());
				n.setForceEnable(true);
				n.setShowSendButton(true);
				n.display(false);
			}
			catch (IOException ec)
			{
				e.printStackTrace();
			}
			finish();
		}
		finally
		{
			try
			{
				Logger.closeLog();
			}
			catch (IOException e)
			{
				Logger.error(TAG, "couldn't close log file", e);
			}
		}
	}

	/**
	 * Runs after the user confirms the calendar selection. It derives an account name if none is
	 * known, then either opens the account-name screen (request 1) or, when names are assigned
	 * automatically, creates the account directly unless one with that name already exists.
	 */
	private void onLoginSucceeded()
	{
		removeDialog(1);

		Logger.info(TAG, "login succeded");
		URI uri = URI.create(serviceUrl);

		if (TextUtils.isEmpty(accountName))
		{
			// we don't have an account name yet
			if (!userName.contains("@"))
			{
				// we got no valid account name -> use the username and concatenate the hostname if necessary
				String domain = getString(StringRes.default_account_domain);
				if (!TextUtils.isEmpty(getString(StringRes.default_account_domain)))
				{
					accountName = userName + "@" + domain;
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

		// The name screen is skipped only when automatic naming is on and there are fewer than two
		// address books; that is the same test showCalendarSelection uses to label its button
		// "finish".
		if (!Boolean.parseBoolean(getString(StringRes.auto_account_name)) || addressBooks.size() > 1)
		{
			Intent intent = new Intent(getBaseContext(), GetAccountNameActivity.class);
			intent.putExtra("aname", accountName);
			intent.putExtra("atype", getString(StringRes.account_type));
			intent.putExtra("rw", false);
			intent.putExtra("romessage", readOnly);
			startActivityForResult(intent, 1);
		}
		else
		{
			if (!accountExists(accountName, getString(StringRes.account_type)))
			{
				finishLogin3();
			}
			else
			{
				Toast.makeText(this, "Account already exists", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	/**
	 * Opens the multi-select screen with the parallel name, key, color and summary lists built
	 * during discovery; its result arrives as request 2. Nothing happens when the calendar list is
	 * empty.
	 */
	private void showCalendarSelection()
	{
		if (calendars.size() > 0)
		{
			removeDialog(1);

			Intent intent = new Intent(getBaseContext(), MultiselectActivity.class);
			intent.putExtra("title", getString(StringRes.select_calendars_title));
			intent.putExtra("back", getString(StringRes.button_back));
			// When the next step skips the name screen, the button says "finish" instead of
			// "next".
			intent.putExtra("next", getString(Boolean.parseBoolean(getString(StringRes.auto_account_name)) && addressBooks.size() < 2 ? StringRes.button_finish
				: StringRes.button_next));
			intent.putExtra("multiselect", true);
			intent.putExtra("allowmodify", true);
			intent.putExtra("editcolor", true);
			intent.putExtra("showsummary", true);
			intent.putExtra("showcolors", true);
			// The user must keep at least one calendar selected to continue.
			intent.putExtra("minsel", 1);
			intent.putExtra("select_all", Boolean.parseBoolean(getString(StringRes.select_all_calendars)));
			intent.putStringArrayListExtra("names", calendarNames);
			intent.putIntegerArrayListExtra("keys", selectedKeys);
			intent.putIntegerArrayListExtra("colors", calendarColors);
			intent.putStringArrayListExtra("summaries", calendarDescriptions);

			startActivityForResult(intent, 2);
		}
	}

	/**
	 * Removing dialog 5 first discards the cached instance so onCreateDialog builds it again with
	 * the current sslCertificate, not an earlier one.
	 */
	private void showCertificateDialog()
	{
		try
		{
			removeDialog(1);
			removeDialog(5);
			showDialog(5);
		}
		catch (Exception e)
		{
		}
	}

	private String accountName;

	/**
	 * On a new account this shows the unauthorized error (dialog 3); on an existing account it
	 * goes straight to finishLogin3, which then only stores the new secret as the password.
	 */
	@SuppressWarnings("deprecation")
	private void onUnauthorized()
	{
		try
		{
			removeDialog(1);
			Logger.info(TAG, "unauthorized");
			if (!isNewAccount)
			{
				finishLogin3();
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
	 * Linear scan of all accounts of the given type comparing names exactly, case-sensitively.
	 */
	private boolean accountExists(String aname, String atype)
	{
		Account[] accounts = accountManager.getAccountsByType(atype);
		for (Account a : accounts)
		{
			if (a.name.equals(aname))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Stays true unless the multi-select result reports changed colors or names.
	 */
	private boolean updateColorOrNames = true;

	/**
	 * Replaces the progress dialog with the "no calendars" error (dialog 4).
	 */
	private void showNoCalendarsError()
	{
		try
		{
			removeDialog(1);
			showDialog(4);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Replaces the progress dialog with the connection error (dialog 2).
	 */
	@SuppressWarnings("deprecation")
	private void showConnectionError()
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
	 * SHA-1 digest of the DER encoding, joined with ":" by CertificateUtils; any failure yields an
	 * empty string, so the dialog then shows a blank fingerprint.
	 */
	private String getCertificateFingerprint(X509Certificate cert)
	{
		String sha1Fingerprint = "";
		try
		{
			sha1Fingerprint = CertificateUtils.join(":", CertificateUtils.digest("SHA1", cert.getEncoded()));
		}
		catch (Exception e)
		{
		}
		return sha1Fingerprint;
	}

	/**
	 * Builds the text for dialog 5: subject common name, issuer common name and fingerprint, each
	 * after its label resource; a null certificate gives an empty string.
	 */
	private String getCertificateDetails(X509Certificate cert)
	{
		String details = cert != null ? getString(StringRes.certificate_subject) + getCommonName(cert.getSubjectX500Principal()) + "\n\n"
			+ getString(StringRes.certificate_issuer) + getCommonName(cert.getIssuerX500Principal()) + "\n\n"
			+ getString(StringRes.certificate_fingerprint) + getCertificateFingerprint(cert) : "";

		return details;
	}

	/**
	 * Splits the RFC 2253 name on commas and appends the value of every part starting with "CN=",
	 * "cn=" or "Cn=", so "CN=host.example,O=Org" gives "host.example". A comma escaped inside a
	 * value is split as well, and several CN parts are concatenated with no separator.
	 */
	private String getCommonName(X500Principal principal)
	{
		String[] splits = principal.getName().split(",");
		String cn = "";
		for (String str : splits)
		{
			if (str.startsWith("CN=") || str.startsWith("cn=") || str.startsWith("Cn="))
			{
				cn += str.substring(3);
			}
		}
		return cn;
	}

	/**
	 * Maps error dialog ids to message resources: 2 connection, 3 unauthorized, 4 no calendars, 6
	 * generic; any other id gives null.
	 */
	private String getDialogMessage(int id)
	{
		int resId = -1;
		switch (id)
		{
			case 2:
				resId = StringRes.error_connection;

				break;
			case 6:
				resId = StringRes.error_generic;
				break;
			case 3:
				resId = StringRes.error_unauthorized;
				break;
			case 4:
				resId = StringRes.error_no_calendars;
				break;
			default:
				return null;
		}
		return getString(resId);
	}

	/**
	 * Displays dialogs on connection error and on unaurhorized.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id)
	{

		switch (id)
		{
			// Progress dialog, shown while tokens are fetched and discovery runs; it is not
			// cancelable, so the interrupting cancel listener runs only if something cancels it in
			// code.
			case 1:
				ProgressDialog ring = new ProgressDialog(this);
				ring.setMessage(getString(StringRes.progress_message));
				ring.setIndeterminate(true);
				ring.setCancelable(false);

				ring.setOnCancelListener(new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
						// stops the thread by interrupting it.
						if (workerThread != null)
						{
							workerThread.interrupt();
							finish();
						}
					}
				});
				return ring;
			case 2:
			case 3:
			case 4:
			case 6:
				// One builder serves all four error ids; only the message differs. OK just closes
				// the dialog, and the neutral button sends the discovery log.
				return new AlertDialog.Builder(this).setTitle(getString(StringRes.error_title)).setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getDialogMessage(id)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					}).setNeutralButton(StringRes.send_log, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							try
							{
								// Reads "1-setup.log", the file startDiscovery writes under the
								// name "1-setup", and shows it as a notification with a send
								// button.
								InputStream logInputStream = Logger.openLogStream(NewOAuthAuthenticatorActivity.this, "1-setup.log");
								ByteArrayOutputStream bo = new ByteArrayOutputStream();
								byte[] buf = new byte[65536];
								int len = 0;
								while ((len = logInputStream.read(buf, 0, buf.length)) > 0)
								{
									bo.write(buf, 0, len);
								}
								logInputStream.close();
								BugNotification.Builder n = new BugNotification.Builder(NewOAuthAuthenticatorActivity.this);
								n.setTitle("Log " + "1-setup.log");
								n.setMessage(bo.toString());
								n.setForceEnable(true);
								n.setShowSendButton(true);
								n.display(false);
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
			// Certificate prompt; if the server certificate could not be obtained, a fixed text
			// stands in for the details.
			case 5:
				String message = sslCertificate != null ? getCertificateDetails(sslCertificate) : "Could not retrieve certificate.";
				return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(StringRes.certificate_title))
					.setMessage(getString(StringRes.certificate_message) + message)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Accepting trusts the shown certificate and restarts discovery from
							// the service URL; the new run adds the certificate to the client
							// before connecting.
							removeDialog(5);
							showDialog(1);
							trustedCertificate = sslCertificate;
							startDiscovery(serviceUrl);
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

	/**
	 * Returns true when no resource is configured. Otherwise the server must return a header for
	 * it, checked first directly and, if absent, again after checkDavSupport, which runs only when
	 * the first lookup was null.
	 */
	public boolean hasRequiredResource(CalDavClient caldavClient) throws IOException, AuthFailureException, ProcessingException
	{
		String requiredResource = getString(StringRes.required_resource);
		if (TextUtils.isEmpty(requiredResource))
		{
			return true;
		}
		// find out if the server supports the given resource
		return caldavClient.getHeaderValue(requiredResource) != null
			|| (caldavClient.checkDavSupport() && caldavClient.getHeaderValue(requiredResource) != null);
	}

	/**
	 * Certificate the user accepted; added to every discovery client, saved across recreation and
	 * stored on the new account as "CERT".
	 */
	private X509Certificate trustedCertificate = null;

	/**
	 * When set, discovery disables hostname checks, and the flag is stored on the account as
	 * "no_hostname_verification".
	 */
	private boolean noHostVerification = false;

	/**
	 * calendarNames, calendarDescriptions, calendarColors and calendars share one index per kept
	 * calendar; the multi-select screen and CalendarSetupTask both rely on these positions
	 * matching.
	 */
	private ArrayList<String> calendarNames = new ArrayList<String>();

	private ArrayList<String> calendarUrls = new ArrayList<String>();
	private ArrayList<String> addressBookUrls = new ArrayList<String>();

	private ArrayList<String> calendarDescriptions = new ArrayList<String>();
	private ArrayList<Integer> selectedKeys = new ArrayList<Integer>();
	private ArrayList<Integer> calendarColors = new ArrayList<Integer>();

	/**
	 * Discovered calendar resources after filtering; null until discovery has run or after a
	 * restore without saved data.
	 */
	private List<AbstractCalendarResource> calendars;
	/**
	 * Only its size is read here; two or more entries force the account-name screen.
	 */
	private Bundle addressBooks = new Bundle();

	private AccountManager accountManager;

	private String userName;

	private String duplicatePrefix;

	/**
	 * Setup options bundle, seeded from the intent's "defaults" and edited through the options
	 * screen; string values are parsed with Boolean.parseBoolean, so anything but "true" counts as
	 * false.
	 */
	private Bundle options;

	/**
	 * This kicks off the discovery in its own thread.
	 */
	public void startDiscovery(final String serverUrl)
	{
		// Discovery runs on this thread. It configures a CalDAV client with the user agent,
		// certificates and an OAuth authenticator built from the fetched tokens, lists calendars,
		// filters them and fills the parallel lists. Every result, success or failure, is posted
		// to the handler so only the main thread shows dialogs.
		workerThread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// Starts a fresh "1-setup" log; the error dialogs' send button reads this same
					// file.
					Logger.openLog(NewOAuthAuthenticatorActivity.this, "1-setup", false);
					Logger.setLogLevel(1);
					Logger.setRotationCount(2);
					Logger.info(TAG, "calendar discovery log:");
				}
				catch (IOException e)
				{
					Logger.error(TAG, "couldn't open log file", e);
				}
				boolean setupTasks = AuthenticatorActivity.hasOpenTasks(NewOAuthAuthenticatorActivity.this);
				boolean setupCalendars = AuthenticatorActivity.isCalendarSyncEnabled(NewOAuthAuthenticatorActivity.this);

				CalDavClient caldavClient = new CalDavClient(NewOAuthAuthenticatorActivity.this, serverUrl);

				caldavClient.setSocketTimeout(300);

				// The "fake_ios_user_agent" option replaces the app user agent with a fixed iOS
				// one and passes no certificate handler.
				if (Boolean.parseBoolean(options.getString("fake_ios_user_agent")))
				{
					caldavClient.setUserAgent("iOS/5.0.1 (9A405) dataaccessd/1.0", null);
				}
				else
				{
					caldavClient.setUserAgent(getString(StringRes.user_agent), new CertificateHandler(getApplicationContext()));
				}

				// A certificate accepted in dialog 5 is added before any request, so the retried
				// discovery can pass the check that failed before.
				if (trustedCertificate != null)
				{
					caldavClient.addServerCertificate(trustedCertificate);
				}

				try
				{
					// The refresh token becomes the stored secret and the access token, with its
					// expiry in milliseconds, the auth token; tokenResponse must already be set by
					// accept.
					secret = new OAuth2Secret(NewOAuthAuthenticatorActivity.this, tokenResponse.refreshToken().toString(), dataUri
						.getSchemeSpecificPart(), null);
					authToken = new OAuth2AuthToken(getApplicationContext(), tokenResponse.accessToken().toString(), tokenResponse.expiry().millis(),
						null, null);

					// The authenticator class is chosen by the data URI, which is also stored on
					// the account as "authtoken_type".
					AuthMethodProvider authMethodProvider = (AuthMethodProvider) SecretStore.forTokenType(NewOAuthAuthenticatorActivity.this, dataUri.toString()).getSyncAuthenticatorForSecret(
						NewOAuthAuthenticatorActivity.this, secret);
					HttpClientAuthenticator authenticator = authMethodProvider.httpAuthenticator(NewOAuthAuthenticatorActivity.this);

					if (noHostVerification)
					{
						caldavClient.setHostnameVerifier(new AllowAllHostnameVerifier());
					}

					caldavClient.setKeyStore(new CertificateTrustManager(NewOAuthAuthenticatorActivity.this).keyStore);
					caldavClient.configureClient(authenticator);
					caldavClient.setAuthSchemeFactory(authenticator.getAuthSchemeFactory(), true);

					// On platforms older than Ice Cream Sandwich the trusted certificate is added
					// again after the client has been configured.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					{
						if (trustedCertificate != null)
						{
							caldavClient.addServerCertificate(trustedCertificate);
						}
					}

					// A server that lacks the required resource ends discovery with the "no
					// calendars" error.
					if (!hasRequiredResource(caldavClient))
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								showNoCalendarsError();
							}
						});
						return;
					}

					calendars = caldavClient.listCalendars(URI.create(serverUrl).getRawPath());

					// Only the first principal URL is kept.
					List<String> purls = caldavClient.getPrincipalUrls();
					if (purls != null && purls.size() > 0)
					{
						principalUrl = purls.get(0);
					}

					if (calendars == null)
					{
						Logger.verbose(TAG, "no calendars found!");
					}

					// parse name from pending urls
					Set<String> pending = caldavClient.getPendingUrls();
					if (pending != null)
					{
						for (String p : pending)
						{
							Matcher m = MAILTO_PATTERN.matcher(p);
							if (m.matches())
							{
								String mail = URLDecoder.decode(m.group(1));
								accountName = mail;
								break;
							}
						}
					}

					List<AbstractCalendarResource> removeList = new ArrayList<>(16);

					// The lists are cleared before refilling so a second run after the certificate
					// prompt does not append to the first run's entries.
					if (calendars != null && calendars.size() > 0)
					{

						calendarNames.clear();
						calendarDescriptions.clear();
						calendarUrls.clear();
						selectedKeys.clear();
						calendarColors.clear();

						// fix calendar color if necessary
						int randomSeed = (int) (CALENDAR_COLORS.length * Math.random());

						for (AbstractCalendarResource calendarSet : calendars)
						{
							// A calendar is dropped unless it offers VTODO while tasks are set up,
							// VEVENT while calendar sync is on, or VTIMEZONE; dropped entries are
							// collected and removed after the loop, so the list is not changed
							// while it is iterated.
							Logger.verbose(TAG, "found calendar at " + calendarSet.getName() + " name: " + calendarSet.getUri().toString());
							// check component type
							if (!(calendarSet.supportsComponent(ComponentType.VTODO) && setupTasks)
								&& !(calendarSet.supportsComponent(ComponentType.VEVENT) && setupCalendars)
								&& !calendarSet.supportsComponent(ComponentType.VTIMEZONE))
							{
								removeList.add(calendarSet);
								continue;
							}

							// Entries are added only for kept calendars and in list order, which
							// keeps these lists aligned with calendars once removeAll has run.
							calendarDescriptions.add(calendarSet.getUri().getPath());
							calendarUrls.add(calendarSet.getUri().toString());
							calendarNames.add(calendarSet.getName());
							Integer color = calendarSet.getColor();
							if (color != null)
							{
								calendarColors.add(color);
							}
							else
							{
								// A calendar without its own color takes the next palette entry
								// from a random start, wrapping around; with the palette's 27
								// entries a start of 26 gives entry 26, then 0, then 1. The chosen
								// color is also set on the resource so CalendarSetupTask inserts
								// the same value.
								calendarColors.add(CALENDAR_COLORS[randomSeed]);
								calendarSet.setColor(CALENDAR_COLORS[randomSeed++]);
								randomSeed %= CALENDAR_COLORS.length;
							}
						}
						// If nothing survives the filter, the user sees the "no calendars" error
						// instead of an empty selection list.
						calendars.removeAll(removeList);
						if (calendars.size() > 0)
						{
							handler.post(new Runnable()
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
							Logger.debug(TAG, "couldn't find calendars");
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showNoCalendarsError();
								}
							});
						}
					}
					else
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								showNoCalendarsError();
							}
						});
					}
				}
				catch (ClientProtocolException e1)
				{
					// Protocol errors are reported as connection errors.
					Logger.logFailure(TAG, "protocol exception", e1);
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showConnectionError();
						}
					});
				}
				catch (AuthTokenException e)
				{
					// Both token and processing failures are treated as unauthorized, which leads
					// to dialog 3 for a new account.
					Logger.logFailure(TAG, "authentication failed", e);
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							onUnauthorized();
						}
					});
				}
				catch (ProcessingException e)
				{
					Logger.logFailure(TAG, "authentication failed", e);
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							onUnauthorized();
						}
					});
				}
				catch (CertificateValidationException e)
				{
					// A certificate the client rejected is kept so dialog 5 can show it and let
					// the user trust it.
					sslCertificate = e.getCertificate();
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showCertificateDialog();
						}
					});
				}
				catch (SSLException e)
				{
					Logger.error(TAG, "ssl error", e);
					Throwable cause = e.getCause();
					// Only an SSL failure caused by a CertificateException, which is itself caused
					// by a path validation failure carrying a path, leads to the certificate
					// prompt; any other SSL error is reported as a connection error.
					if (cause instanceof CertificateException && cause.getCause() instanceof CertPathValidatorException)
					{
						CertPath certPath = ((CertPathValidatorException) cause.getCause()).getCertPath();
						if (certPath != null)
						{
							// The first certificate of the path is taken as the server's own
							// certificate.
							sslCertificate = (X509Certificate) certPath.getCertificates().get(0);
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
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showConnectionError();
								}
							});
						}
					}
					else
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								showConnectionError();
							}
						});
					}
				}
				catch (Exception e1)
				{
					Logger.logFailure(TAG, "can't find calendars", e1);
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showConnectionError();
						}
					});
				}
				finally
				{
					try
					{
						// The log is closed on every exit path, including the early return when
						// the required resource is missing.
						Logger.closeLog();
					}
					catch (IOException e)
					{
						Logger.error(TAG, "couldn't close log file", e);
					}
				}
			}
		};
		workerThread.start();
	}

	/**
	 * Reads the service URL, account name, data URI and defaults from the intent, clears web
	 * cookies, builds the service configuration and, on a first start only, launches the OAuth
	 * flow into the fragment container. After recreation no new flow starts; a pending grant comes
	 * back through the state cage.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(LayoutRes.oauth_authenticator);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		accountManager = AccountManager.get(this);
		Intent i = getIntent();
		serviceUrl = i.getStringExtra("url");
		accountName = i.getStringExtra("accountname");
		// A missing "accountname" extra marks this as the creation of a new account.
		if (accountName == null)
		{
			isNewAccount = true;
		}
		else
		{
			isNewAccount = false;
		}
		dataUri = i.getData();
		Bundle defaults = i.getBundleExtra("defaults");
		if (defaults != null)
		{
			String name = defaults.getString("provider_name");
			if (!TextUtils.isEmpty(name))
			{
				// set name from intent
				setTitle(getString(StringRes.setup_title_with_provider, name));
			}
			// A "draterix" default supplies a URL whose leading "draterix" text is replaced with
			// "http".
			if (defaults.containsKey("draterix"))
			{
				this.drateRixUrl = defaults.getString("draterix");
				if (this.drateRixUrl.startsWith("draterix"))
				{
					this.drateRixUrl = "http" + this.drateRixUrl.substring(7);
				}
			}
		}

		// Removes all web cookies so the embedded login pages start without a stored session.
		CookieSyncManager.createInstance(NewOAuthAuthenticatorActivity.this);
		CookieManager cm = CookieManager.getInstance();
		cm.removeAllCookie();

		OAuth2Endpoints endpoints = newServiceDetailsProvider(this);
		// Options and user name come from the intent only on a first start; after recreation
		// onRestoreInstanceState restores them.
		if (savedInstanceState == null)
		{
			options = i.getBundleExtra("defaults");
			if (options == null)
			{
				options = new Bundle();
			}
			// Missing option keys are filled with defaults; the end-date workaround falls back to
			// an "enforce_dtend" value from the defaults when one is present.
			if (!options.containsKey("fake_ios_user_agent"))
			{
				// by default don't use the iOS user agent
				options.putString("fake_ios_user_agent", "false");
			}
			if (!options.containsKey("preemptive_auth"))
			{
				options.putString("preemptive_auth", getString(StringRes.default_preemptive_auth));
			}
			if (!options.containsKey("convergence_workaround"))
			{
				options.putString("convergence_workaround",
					options.containsKey("enforce_dtend") ? options.getString("enforce_dtend") : getString(StringRes.default_convergence_workaround));
			}
			userName = i.getStringExtra("username");
		}

		// The endpoint provider reads the user, password and home URI from the data URI; dataUri
		// must therefore be present in the starting intent.
		URI uri = URI.create(dataUri.toString());
		davAccess = (serviceConfig = new ServiceConfig(endpoints, URI.create(getIntent().getDataString()),
			endpoints.credentials(uri).user(), endpoints.credentials(uri).password(), endpoints.homeUri(uri).toString())).entityProvider(this);

		// Registers this activity as the receiver of the stored grant state.
		grantState = new StateCage<AuthProvider.Factory>(this, "grant-state", this);
		if (savedInstanceState == null)
		{
			// The auth request carries the discovery URL taken from the data URI and the login
			// prompt chosen by the "google" check.
			AuthRequest request = new AuthRequest(davAccess, (ExtendedPropertiesHolder) new OptionBuilder<>(OptionKeys.DISCOVERY_URL,
				new OptionValue((DiscoveryUrl) new Mapper(new BoolValueEntity(dataUri.toString())).mapped().value())).value(), new LoginHint(
				prompt.value(getIntent().getDataString().contains("google") ? "select_account" : "login")));
			// The flow is tied to the cage, so its result comes back through accept even if the
			// activity is recreated while the flow runs.
			new AuthFlow(serviceConfig, request, FragmentIds.oauth_container).withCage(grantState.getCage()).start(this);
		}
	}

	/**
	 * Fixed OAuth service configuration: the token endpoint and authorization URLs are resolved
	 * once in the constructor, and each entityProvider call builds a new DavSession from them
	 * together with the stored credentials and home URL.
	 */
	private static final class ServiceConfig implements ServiceConfigProvider
	{
		private final String authUrl;
		private final String endpointUrl;
		private final String user;
		private final String password;
		private final String homeUrl;


		public ServiceConfig(OAuth2Endpoints details, URI service, String user, String password, String homeUrl)
		{
			this.user = user;
			this.password = password;
			this.homeUrl = homeUrl;
			// Both URLs are converted to ASCII form so that the later URI.create calls get plain
			// ASCII strings.
			endpointUrl = details.endpoints(service).endpointUri().toASCIIString();
			authUrl = details.endpoints(service).authUri().toASCIIString();
		}


		@Override
		public EntityProvider entityProvider(Context context)
		{
			return new DavSession(new EndpointUris(URI.create(endpointUrl), URI.create(authUrl), new Timeouts(1, 0, 3600)), new Credentials(user,
				password), new Mapper(new BoolValueEntity(homeUrl)));
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(LayoutIds.setup_menu, menu);
		return true;
	}

	/**
	 * Setup options open as request 3 with the current options bundle, and their result replaces
	 * it; the about item shows a dialog built from a bundled page and text.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == FragmentIds.menu_setup_options)
		{
			Intent intent = new Intent(this, SetupOptionsActivity.class);
			intent.putExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES", options);
			startActivityForResult(intent, 3);
			return true;
		}
		else if (item.getItemId() == FragmentIds.menu_about)
		{
			AboutDialog dialog = new AboutDialog(this);
			dialog.setDefaults();
			dialog.setContent(AboutDialog.AssetPath.of("about.html"));
			dialog.setText(AboutDialog.AboutText.of(StringRes.about_text));
			dialog.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Restores the fields saved by onSaveInstanceState under the same keys; options falls back to
	 * an empty bundle. Lists, calendars and address books stay null when they were not saved.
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
		addressBookUrls = savedInstanceState.getStringArrayList("_aburls");
		calendarNames = savedInstanceState.getStringArrayList("_names");
		calendarColors = savedInstanceState.getIntegerArrayList("_colors");
		calendarDescriptions = savedInstanceState.getStringArrayList("_descriptions");
		selectedKeys = savedInstanceState.getIntegerArrayList("_selected");
		userName = savedInstanceState.getString("_user");
		serviceUrl = savedInstanceState.getString("murl");
		addressBookUrl = savedInstanceState.getString("maburl");
		calendars = savedInstanceState.getParcelableArrayList("_caldata");
		updateColorOrNames = savedInstanceState.getBoolean("_update_color_or_names", true);
		addressBooks = savedInstanceState.getBundle("_addressbooks");
		accountName = savedInstanceState.getString("_alias");
		// The value under "_accountname", the key onSaveInstanceState writes, is the one kept.
		accountName = savedInstanceState.getString("_accountname");
		dataUri = savedInstanceState.getParcelable("_authtokentype");
		authToken = savedInstanceState.getParcelable("_authtoken");
		noHostVerification = savedInstanceState.getBoolean("_noHostVerification");
		// The restored token and secret get this activity as their context again before use.
		if (authToken != null)
		{
			authToken.setContext(this);
		}
		secret = savedInstanceState.getParcelable("_secret");
		if (secret != null)
		{
			secret.setContext(this);
		}
		String trustedCert = savedInstanceState.getString("_cert");
		// The trusted certificate comes back from its encoded string; "_cert" is saved only when a
		// certificate was trusted.
		trustedCertificate = CertificateUtils.parse(trustedCert);
	}

	/**
	 * Saves discovery results, options, tokens and the trusted certificate so setup can continue
	 * after recreation; calendars and the certificate are written only when they are set.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBundle("_options", options);
		outState.putStringArrayList("_urls", calendarUrls);
		outState.putStringArrayList("_aburls", addressBookUrls);
		outState.putStringArrayList("_names", calendarNames);
		outState.putIntegerArrayList("_colors", calendarColors);
		outState.putStringArrayList("_descriptions", calendarDescriptions);
		outState.putIntegerArrayList("_selected", selectedKeys);
		outState.putString("murl", serviceUrl);
		outState.putString("maburl", addressBookUrl);
		outState.putString("_user", userName);
		outState.putBoolean("_update_color_or_names", updateColorOrNames);
		outState.putBundle("_addressbooks", addressBooks);
		outState.putString("_accountname", accountName);
		outState.putParcelable("_authtokentype", dataUri);
		outState.putParcelable("_authtoken", authToken);
		outState.putParcelable("_secret", secret);
		outState.putBoolean("_noHostVerification", noHostVerification);
		if (calendars != null)
		{
			outState.putParcelableArrayList("_caldata", new ArrayList<AbstractCalendarResource>(calendars));
		}
		if (trustedCertificate != null)
		{
			outState.putString("_cert", CertificateUtils.encode(trustedCertificate));
		}
	}

	/**
	 * Completes setup. For a new account it adds the account with all its settings, stores
	 * password and auth token and starts CalendarSetupTask; for an existing account it only
	 * updates the password. It then sets the sync flags and periodic syncs, returns the account
	 * name and type as the result, opens the next-steps screen and finishes.
	 */
	protected void finishLogin3()
	{
		Logger.info(TAG, "finishLogin()");
		boolean setupTasks = AuthenticatorActivity.hasOpenTasks(NewOAuthAuthenticatorActivity.this);
		boolean setupCalendars = AuthenticatorActivity.isCalendarSyncEnabled(NewOAuthAuthenticatorActivity.this);
		String authority = AuthenticatorActivity.getOpenTasksAuthority(this);

		boolean exists = false;
		// A new account whose name is already taken gets a prefixed name and is marked as
		// existing, which turns off calendar setup and automatic sync below.
		if (isNewAccount && accountExists(accountName, getString(StringRes.account_type)))
		{
			// account name already exists.
			exists = true;
			accountName = duplicatePrefix + " (" + accountName + ")";
		}

		Account account = new Account(accountName, getString(StringRes.account_type));
		Logger.info(TAG, "account created");
		if (isNewAccount)
		{
			Bundle userData = new Bundle();
			Logger.info(TAG, "add account ");
			// The refresh-token secret serves as the account password here and again through
			// setPassword below.
			accountManager.addAccountExplicitly(account, secret.toString(), userData);

			accountManager.setUserData(account, "URL", serviceUrl);
			accountManager.setUserData(account, "fake_user_agent",
				Boolean.parseBoolean(options.getString("fake_ios_user_agent")) ? "iOS/5.0.1 (9A405) dataaccessd/1.0" : "");
			accountManager.setUserData(account, "HOST", serviceUrl);
			accountManager.setUserData(account, "PREEMPTIVEAUTH", "true");
			if (Boolean.parseBoolean(options.getString("convergence_workaround")))
			{
				accountManager.setUserData(account, "enforce_dtend", "true");
			}

			accountManager.setUserData(account, "VERSION", "1");
			accountManager.setUserData(account, "RO", Boolean.toString(readOnly));
			if (trustedCertificate != null)
			{
				String certData = CertificateUtils.encode(trustedCertificate);

				accountManager.setUserData(account, "CERT", certData);
			}
			accountManager.setUserData(account, "PERIODICSYNC", "true");

			// long term sync settings
			accountManager.setUserData(account, "long_term_sync", "true");
			accountManager.setUserData(account, "long_term_sync_interval", getString(StringRes.long_term_sync_interval));
			accountManager.setUserData(account, "SYNCRANGEPAST", getString(StringRes.sync_range_past));
			accountManager.setUserData(account, "SYNCRANGEFUTURE", getString(StringRes.sync_range_future));

			accountManager.setUserData(account, "long_term_sync_range_past", getString(StringRes.long_term_sync_range_past));
			accountManager.setUserData(account, "long_term_sync_range_future", getString(StringRes.long_term_sync_range_future));

			accountManager.setUserData(account, "authtoken_type", dataUri.toString());
			accountManager.setUserData(account, "no_hostname_verification", Boolean.toString(noHostVerification));
			// Color and name sync is turned off when the user edited them in the selection screen
			// or when the resource setting disables it; otherwise the key is left unset.
			if (!updateColorOrNames || !Boolean.parseBoolean(getString(StringRes.sync_color_and_name)))
			{
				accountManager.setUserData(account, "sync_color_and_name", "false");
			}
			accountManager.setUserData(account, "sync_attendees", getString(StringRes.sync_attendees));
			accountManager.setUserData(account, "address_book_url", addressBookUrl);
			accountManager.setUserData(account, "USER", userName);
			accountManager.setUserData(account, "RO", Boolean.toString(readOnly));
			accountManager.setUserData(account, "SYNCINTERVAL", getString(StringRes.sync_interval));
			accountManager.setUserData(account, "sync_im", "true");
			accountManager.setUserData(account, "sync_relations", "true");
			accountManager.setUserData(account, "socket_timeout", getString(StringRes.socket_timeout));
			accountManager.setUserData(account, "sync_phonetic_names", "true");
			accountManager.setUserData(account, "group_type", getString(StringRes.group_type));

			if (trustedCertificate != null)
			{
				String certData = CertificateUtils.encode(trustedCertificate);

				accountManager.setUserData(account, "CERT", certData);
			}
			accountManager.setUserData(account, "PREEMPTIVEAUTH", "true");
			Logger.info(TAG, "add account");
			accountManager.setPassword(account, secret.toString());
			accountManager.setAuthToken(account, dataUri.toString(), authToken.toString());
			// Calendars and task lists are inserted only for a truly new account, not for a
			// renamed duplicate.
			if (!exists)
			{
				new CalendarSetupTask(this).execute();
			}
		}
		else
		{
			// An existing account only gets the new secret; its settings and calendars are left as
			// they are.
			accountManager.setPassword(account, secret.toString());
		}

		// enable tasks and calendar sync automatically if we have new calendars
		ContentResolver.setSyncAutomatically(account, "com.android.calendar", setupCalendars && !exists);
		// Syncable state: 1 for a new account with calendar sync on, 0 for a renamed duplicate, -1
		// when calendar sync is off; the task authority follows the same rule only when tasks are
		// set up.
		ContentResolver.setIsSyncable(account, "com.android.calendar", setupCalendars ? exists ? 0 : 1 : -1);
		if (setupTasks)
		{
			ContentResolver.setSyncAutomatically(account, authority, setupTasks && !exists);
			ContentResolver.setIsSyncable(account, authority, setupTasks ? exists ? 0 : 1 : -1);
		}
		Logger.info(TAG, "set sync auto");

		final Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, getString(StringRes.account_type));

		Bundle values = new Bundle();
		// The regular periodic sync is always added; the long-term calendar window is added only
		// for a new, non-duplicate account with calendar sync on. Both intervals are parsed from
		// string resources, so a non-numeric value throws NumberFormatException here.
		CalendarAccountHelper.addPeriodicSync(account, Long.valueOf(getString(StringRes.sync_interval)), values);
		if (setupCalendars && !exists)
		{
			values.putString("sync_window", "long_term");
			CalendarAccountHelper.addPeriodicSyncForAuthority(account, Long.valueOf(getString(StringRes.long_term_sync_interval)), values,
				"com.android.calendar");
		}
		setResult(RESULT_OK, intent);
		Toast.makeText(this, getString(StringRes.account_created), Toast.LENGTH_LONG).show();
		Logger.info(TAG, "finish");

		// The next-steps screen gets the app name and the account's labels; this activity then
		// finishes and returns the result set above.
		NextStepsActivity.start(this, getString(StringRes.next_steps_title),
			getString(StringRes.next_steps_message, getString(StringRes.app_name),
				org.dmfs.draterix.authenticator.AuthenticatorActivity.getAccountLabels(this, account)), account);
		finish();
	}

}
