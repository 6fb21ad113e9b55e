/*
 * Syncs a CalDAV account with the calendar provider in two steps: first the set of calendars, then
 * the events of each calendar marked for event sync. performSync reads the per-account settings
 * into static flags and the sync range, calls syncCalendars to add, rename, recolour and delete
 * local calendars from the server's listing, and then runs one SyncRunner per calendar, comparing
 * the stored ctag or sync-token with the server's to skip calendars that have not changed. Clients
 * are built by createClient, which turns the stored ids into http URLs and attaches the
 * credentials, and each client is shut down in a finally block. Push topics and the subscription
 * are collected while the calendars are synced, and the subscription is made once at the end.
 */
package caldav.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.impl.client.AbstractHttpClient;

import app.dav2.CalDavClient;
import app.dav2.CertificateTrustManager;
import app.push.ClientIdInterceptor;
import caldav.res.StringRes;
import calendar.sync.CalendarManager;
import calendar.sync.CalendarResourceHolder;
import calendar.sync.EventsSource;
import cleanup.SyncCleanup;
import customizer.ClientCustomizer;
import errors.DavNotFoundException;
import errors.StatusException;
import httpauth.HttpClientAuthenticator;
import logging.Logger;
import model.AccountInfo;
import org.dmfs.caldav.authenticator.AuthenticatorActivity;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.CalDavCalendarResource;
import org.dmfs.dav.resources.PrivilegeSupport;
import org.dmfs.webcal.WebCalFeed;
import org.dmfs.webcal.WebCalResource;
import provider.CalendarContract2;
import push.PushSubscription;
import push.PushTrigger;
import remote.RemoteCollection;
import sync.adapter.BaseSyncAdapter;
import sync2.SyncNames;
import syncrun.SyncMode;
import syncrun.SyncRunner;
import time.compat.AssetLoader;

/**
 * The calendar sync adapter: keeps the calendars of a CalDAV account and their events in step with the calendar provider.
 */
public class CalDavSyncAdapter extends BaseSyncAdapter
{
	/**
	 * The tag passed to every Logger call in this class.
	 */
	private static final String TAG = "org.dmfs.caldav.syncadapter.CalDavSyncAdapter";

	/** Parse and write iCalendar data strictly. */
	public static boolean strictMode = false;

	/** Work around servers that don't follow the standards. */
	public static boolean compatMode = false;

	/** Whether attendees are read from and written to events. */
	public static boolean attendeesEnabled = true;

	/** Whether attendee changes are synced. */
	public static boolean syncAttendees = true;

	/** Drop alarms that go off at the start of an event. */
	public static boolean removeZeroAlarms = false;

	/** Fail a sync on a resource that can't be read instead of skipping it. */
	public static boolean reportBrokenEvents = false;

	/** Add the default alarm Apple clients expect. */
	public static boolean addAppleDefaultAlarm = false;

	/** Correct the state of events that have an invalid status. */
	public static boolean fixEventState = false;

	/** Validate resources strictly. */
	public static boolean strict = false;

	/** The package name of this app. */
	public static String packageName;

	/**
	 * The base batch size, halved and divided by the reduce-sync-set extra before it reaches the
	 * runner.
	 */
	private final static int syncBatchSize = 200;


	public CalDavSyncAdapter(Context context, boolean autoInitialize)
	{
		super(context, autoInitialize);
		// The static package name is overwritten by every adapter constructed, so all instances
		// share the last one set.
		packageName = context.getPackageName();
	}


	/**
	 * Builds a client for one collection URL; passing null for rangeStart gives a client for
	 * listing calendars, while a range gives an event client limited to that window.
	 */
	private CalDavClient createClient(Account account, AccountInfo accountInfo, String url, HttpClientAuthenticator authenticator,
		boolean preEmptiveAuth, Time rangeStart, Time rangeEnd) throws IOException, GeneralSecurityException
	{
		// a subscribed feed is read by a WebCalFeed, a "caldav" id is the calendar's http URL, as TaskSyncAdapter does; a client with a range
		// syncs events and lists no subscriptions, so it needs no context
		String httpUrl = url.startsWith("caldav") ? "http" + url.substring(6) : url;
		CalDavClient client = url.startsWith("webcal") ? new WebCalFeed(getContext(), "http" + url.substring(6))
			: rangeStart == null ? new CalDavClient(getContext(), httpUrl) : new CalDavClient(httpUrl, rangeStart, rangeEnd);
		// Connection settings come from the account before any credentials are attached.
		configureConnection(client, account, accountInfo);
		// the account's credentials go to a feed only if the account is a feed subscription
		String rootUrl = accountManager.getUserData(account, "URL");
		// Credentials go to every non-feed URL; a feed URL receives them only when the account's
		// own root URL is also a feed.
		if (!url.startsWith("webcal") || (rootUrl != null && rootUrl.startsWith("webcal")))
		{
			client.configureClient(authenticator);
			client.setAuthSchemeFactory(authenticator.getAuthSchemeFactory(), preEmptiveAuth);
		}
		return client;
	}


	/**
	 * The time the number of days in the given user data (or else in the default resource) away from now, in the past for a negative sign.
	 */
	private Time daysFromNow(Account account, String key, int defaultDays, int sign)
	{
		String days = accountManager.getUserData(account, key);
		Time time = new Time(Time.TIMEZONE_UTC);
		// The day count comes from user data, or from the default string resource when unset, and
		// is scaled by 86400000 ms per day: "30" with sign -1 gives 30 days before now. Text that
		// is not a number makes Long.parseLong throw.
		time.set(System.currentTimeMillis() + sign * Long.parseLong(TextUtils.isEmpty(days) ? context.getString(defaultDays) : days) * 86400000L);
		return time;
	}


	/**
	 * Adds, updates and removes the calendars of the account.
	 */
	private void syncCalendars(AccountInfo accountInfo, Account account, CalendarManager calendarManager, HttpClientAuthenticator authenticator,
		boolean preEmptiveAuth) throws Exception
	{
		// An account whose root is a feed has no calendar collection to list, so collection sync
		// is skipped for it.
		String url = accountInfo.getUri().toASCIIString();
		if (url.startsWith("webcal"))
		{
			return;
		}

		CalDavClient client = createClient(account, accountInfo, url, authenticator, preEmptiveAuth, null, null);
		try
		{
			List<AbstractCalendarResource> calendars = client.listCalendars(URI.create(url).getRawPath());

			Map<String, CalendarManager.CalendarEntry> known = new HashMap<String, CalendarManager.CalendarEntry>();
			// Starts with every local calendar; each one matched to a server calendar is taken
			// out, and whatever is left is deleted afterwards.
			List<CalendarManager.CalendarEntry> removed = new ArrayList<CalendarManager.CalendarEntry>();
			for (CalendarManager.CalendarEntry entry : calendarManager.getCalendars())
			{
				// the sync id (the calendar URL) is read into accountName
				known.put(entry.accountName, entry);
				removed.add(entry);
			}

			// A random starting point in the palette, so new calendars without a server colour
			// don't always get the same first colour.
			int newColorCounter = (int) (Math.random() * (double) AuthenticatorActivity.colorPalette.length);

			for (AbstractCalendarResource calendar : calendars)
			{
				// Subscriptions found in the listing are never added or matched here, so a local
				// calendar whose id only matches one stays in the removed list.
				if (calendar instanceof WebCalResource)
				{
					continue;
				}
				String syncId = calendar.getUri().toString();
				if (calendar instanceof CalDavCalendarResource)
				{
					// the sync id the setup gives a calendar
					syncId = "caldav" + syncId.substring(4);
				}
				CalendarManager.CalendarEntry entry = known.get(syncId);
				if (entry == null)
				{
					// New calendars that can't hold events are not added; calendars that are
					// already known are kept even without event support.
					if (!calendar.supportsComponent(AbstractCalendarResource.ComponentType.VEVENT))
					{
						continue;
					}
					Logger.verbose(TAG, "adding calendar " + syncId);
					int color;
					if (calendar.getColor() != null)
					{
						color = calendar.getColor();
					}
					else
					{
						color = AuthenticatorActivity.colorPalette[newColorCounter];
						// Each colourless new calendar takes the next palette entry, wrapping
						// around at the end.
						newColorCounter = (newColorCounter + 1) % AuthenticatorActivity.colorPalette.length;
					}
					calendarManager.addCalendar(calendar.getName() == null ? syncId : calendar.getName(), syncId, color, true);
				}
				else
				{
					removed.remove(entry);
					String syncColorAndName = accountManager.getUserData(account, "sync_color_and_name");
					// Name and colour follow the server unless the account setting is explicitly
					// "false"; an unset value counts as on.
					if (syncColorAndName != null && !Boolean.parseBoolean(syncColorAndName))
					{
						continue;
					}
					Integer color = calendar.getColor();
					if (color != null && color != entry.color)
					{
						calendarManager.setCalendarColor(entry.calendarId, color);
					}
					String name = calendar.getName();
					if (name != null && !name.equals(entry.displayName))
					{
						calendarManager.setCalendarName(entry.calendarId, name);
					}
				}
			}
			// Queued additions and changes are flushed before the deletions, which go straight to
			// the content resolver.
			calendarManager.flushBatches();

			for (CalendarManager.CalendarEntry entry : removed)
			{
				Logger.verbose(TAG, "removing calendar " + entry.accountName);
				// The delete is made as the sync adapter for this account, so the calendar is
				// removed directly rather than only marked as deleted.
				Uri uri = CalendarContract2.CalendarsTable.CONTENT_URI.buildUpon().appendEncodedPath(Long.toString(entry.calendarId))
					.appendQueryParameter("account_name", account.name).appendQueryParameter("account_type", account.type)
					.appendQueryParameter("caller_is_syncadapter", "true").build();
				context.getContentResolver().delete(uri, null, null);
			}
			// Recorded only when the whole listing and update went through, since an exception
			// skips this line.
			accountManager.setUserData(account, "last_calendar_collection_sync", Long.toString(System.currentTimeMillis()));
		}
		finally
		{
			// Runs even when listing fails, so the connection is always released.
			client.shutdown2();
		}
	}


	@Override
	protected boolean performSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult,
		final HttpClientAuthenticator authenticator) throws Exception
	{
		AccountInfo accountInfo;
		try
		{
			// An account without a caldav service is made unsyncable for this authority and the
			// sync ends as successful.
			accountInfo = findAccountService(account, "caldav");
		}
		catch (NoSuchElementException e)
		{
			Logger.verbose(TAG, "no caldav");
			ContentResolver.setIsSyncable(account, authority, 0);
			return true;
		}

		if (!checkPermissions(authority))
		{
			return true;
		}

		boolean preEmptiveAuth = Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH"));
		boolean roSync = Boolean.parseBoolean(accountManager.getUserData(account, "RO"));
		boolean useCompatSyncMethod = Boolean.parseBoolean(accountManager.getUserData(account, "use_compat_sync_method"));
		// An upload request lets a calendar whose ctag is unchanged but has local changes be
		// handled by reset2 instead of a full sync.
		boolean isUpload = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);

		// the account's event settings, a missing one read as the settings screen reads it
		syncAttendees = Boolean.parseBoolean(accountManager.getUserData(account, "sync_attendees"));
		compatMode = Boolean.parseBoolean(accountManager.getUserData(account, "enforce_dtend"));
		reportBrokenEvents = Boolean.parseBoolean(accountManager.getUserData(account, "report_broken_events"));
		addAppleDefaultAlarm = Boolean.parseBoolean(accountManager.getUserData(account, "add_apple_default_alarm"));

		// the sync range in days around now, the long-term sync's own one; none if the account syncs everything in that window
		boolean longTerm = "long_term".equals(extras.getString("sync_window"));
		Time rangeStart = null;
		Time rangeEnd = null;
		// With "sync everything" set for the chosen window, both ends stay null and the event
		// clients get no range.
		if (!Boolean.parseBoolean(accountManager.getUserData(account, longTerm ? "sync_everything_long_term" : "sync_everything_regular")))
		{
			rangeStart = daysFromNow(account, longTerm ? "long_term_sync_range_past" : "SYNCRANGEPAST",
				longTerm ? StringRes.default_long_term_sync_range_past : StringRes.default_sync_range_past, -1);
			rangeEnd = daysFromNow(account, longTerm ? "long_term_sync_range_future" : "SYNCRANGEFUTURE",
				longTerm ? StringRes.default_long_term_sync_range_future : StringRes.default_sync_range_future, 1);
		}

		String push = accountManager.getUserData(account, "enable_push");
		// An unset push option falls back to the default resource, while an explicit "false" turns
		// push off.
		boolean enablePush = Boolean.parseBoolean(push) || (push == null && Boolean.parseBoolean(context.getString(StringRes.defaultEnablePush)));
		PushTrigger pushTrigger = new PushTrigger(context, account, authority);
		// Seven days, given in seconds: 7 * 24 * 60 * 60 = 604800.
		pushTrigger.setExpiration(7 * 24 * 60 * 60);
		Map<URI, PushSubscription> pushInfo = null;
		URI pushUri = null;

		// A missing extra reads as 0 and becomes 1, so the divisor is never zero.
		int reduceSyncSet = Math.max(1, extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET"));

		AssetLoader.initAssets(context);

		CalendarManager calendarManager = new CalendarManager(context, account.name, account.type);
		// Used as the item filter of every event client and executed once after all calendars are
		// done.
		SyncCleanup cleanup = new SyncCleanup(context, "ignored_", authority, account);

		// Collections are synced first, so the event loop below sees calendars that were just
		// added and none that were just removed.
		syncCalendars(accountInfo, account, calendarManager, authenticator, preEmptiveAuth);
		if (extras.getBoolean("org.dmfs.SYNC_COLLECTIONS", false))
		{
			return true;
		}

		boolean success = true;
		// The listing is read again after syncCalendars, so it reflects that step's additions and
		// deletions.
		for (CalendarManager.CalendarEntry entry : calendarManager.getCalendars())
		{
			if (!entry.syncEvents)
			{
				continue;
			}
			String url = entry.accountName;
			// the sync version (ctag or sync-token) is read into accountType
			String syncVersion = entry.accountType == null ? "" : entry.accountType;
			boolean dirty = calendarManager.hasDirtyEvents(entry.calendarId);

			CalDavClient client = createClient(account, accountInfo, url, authenticator, preEmptiveAuth, rangeStart, rangeEnd);
			try
			{
				client.setItemFilter(cleanup);
				String clientId = pushTrigger.getClientId(account);
				if (clientId != null && enablePush)
				{
					client.addRequestInterceptor(new ClientIdInterceptor(clientId));
				}
				client.setExtraProps(enablePush);
				if (!roSync)
				{
					client.disableReadOnly();
				}

				AbstractCalendarResource calendar = client.discoverCalendar();
				// The collection is read-only unless the server reports all, write or
				// write-content privilege; a calendar without privilege support is always treated
				// as read-only.
				boolean readOnlyCollection = !(calendar instanceof PrivilegeSupport)
					|| !(((PrivilegeSupport) calendar).hasPrivilege(PrivilegeSupport.Privilege.all)
					|| ((PrivilegeSupport) calendar).hasPrivilege(PrivilegeSupport.Privilege.write)
					|| ((PrivilegeSupport) calendar).hasPrivilege(PrivilegeSupport.Privilege.write_content));
				boolean readOnly = roSync || readOnlyCollection;

				String pushTopic = calendar.getPushTopic();
				if (pushTopic != null && calendar instanceof CalDavCalendarResource)
				{
					pushTrigger.registerTopic(pushTopic, Long.toString(entry.calendarId));
					// Only the last calendar with a push topic determines the subscription made
					// after the loop.
					pushInfo = ((CalDavCalendarResource) calendar).getExtraProperties();
					pushUri = ((CalDavCalendarResource) calendar).getPushSubscribeUri();
				}

				// Token-based sync is used only when the server supports sync-collection and the
				// account hasn't asked for the compatible method.
				boolean syncTokenSync = calendar.hasCurrentUserPrivilege(SyncNames.SyncCollectionName.syncCollection) && !useCompatSyncMethod;
				String remoteVersion = calendar.getCTag();
				// An unchanged non-empty version skips the calendar unless local changes exist
				// that may be uploaded; read-only calendars skip even with local changes.
				if (!TextUtils.isEmpty(remoteVersion) && remoteVersion.equals(syncVersion) && (readOnly || !dirty))
				{
					Logger.info(TAG, "nothing to sync in " + url);
					continue;
				}
				if (!TextUtils.isEmpty(remoteVersion) && remoteVersion.equals(syncVersion) && isUpload)
				{
					// Reached only with an unchanged version and local changes during an upload,
					// so the client is reset instead of fetching server changes.
					client.reset2();
				}
				else if (syncTokenSync)
				{
					// Token sync starts from the stored version, the empty string for a calendar
					// never synced.
					client.sync(syncVersion, false, false);
				}
				else
				{
					// Full sync, with no token, also used when the account forces the compatible
					// method.
					client.sync(null, false, useCompatSyncMethod);
				}

				RemoteCollection remote = new RemoteCollection(client);
				EventsSource local = new EventsSource(calendarManager, entry.calendarId, rangeStart, rangeEnd);
				SyncRunner runner = new SyncRunner(remote, local, readOnly, false, new CalendarResourceHolder(calendar));
				// 200 / 1 / 2 = 100 items per batch by default; a reduce value of 4 gives 200 / 4
				// / 2 = 25.
				runner.setBatchSize(syncBatchSize / reduceSyncSet / 2);
				boolean done = runner.run(new SyncMode(1), 3000);
				// If the account was removed while the runner worked, nothing is committed and the
				// whole sync ends at once.
				if (!hasAccount(account))
				{
					Logger.warn(TAG, "account has been removed during sync, not committing changes");
					return true;
				}
				runner.commit();
				// One unfinished calendar makes the result false, but the other calendars are
				// still synced.
				success &= done;

				// The stored version is advanced only after a complete run, and only if it
				// changed, so an interrupted sync compares against the old version next time.
				String newSyncVersion = syncTokenSync ? client.getSyncToken() : calendar.getCTag();
				if (done && !TextUtils.isEmpty(newSyncVersion) && !newSyncVersion.equals(syncVersion))
				{
					calendarManager.setCalendarSyncUrl(entry.calendarId, newSyncVersion, true);
				}
				// The access level follows the server's privileges, not the account's read-only
				// option.
				calendarManager.setCalendarAccessLevel(entry.calendarId, !readOnlyCollection);
				calendarManager.flushBatches();
			}
			catch (DavNotFoundException e)
			{
				Logger.verbose(TAG, e.getMessage());
				// A calendar that is gone on the server stops syncing events but is not deleted
				// here.
				calendarManager.setSyncEvents(entry.calendarId, false);
				calendarManager.flushBatches();
			}
			catch (StatusException e)
			{
				// Forbidden and gone are handled like not found, while any other status aborts the
				// whole sync after the finally block shuts down the client.
				if (e.statusCode == 403 || e.statusCode == 410)
				{
					Logger.verbose(TAG, e.getMessage());
					calendarManager.setSyncEvents(entry.calendarId, false);
					calendarManager.flushBatches();
				}
				else
				{
					throw e;
				}
			}
			finally
			{
				client.shutdown2();
			}
		}
		cleanup.execute();
		// Subscribes only if some calendar gave a subscribe URI, push is on and the account still
		// exists; the hostname check is dropped when the account's no_hostname_verification option
		// is set.
		if (pushUri != null && enablePush && hasAccount(account))
		{
			pushTrigger.subscribe(pushInfo, pushUri, new CertificateTrustManager(context).keyStore,
				Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification")) ? new AllowAllHostnameVerifier() : null,
				new ClientCustomizer()
				{
					@Override
					public void customize(AbstractHttpClient httpClient)
					{
						authenticator.configure(httpClient);
					}
				});
		}
		// Commits the push state even when no subscription was made in this run.
		pushTrigger.commit();
		return success;
	}
}
