/*
 * Synchronizes an account's task lists with CalDAV collections. The sync runs in two phases.
 * syncTaskLists mirrors the server's collection listing into the local task store, adding,
 * renaming, recoloring and deleting lists. performSync then walks each local list and builds a
 * separately configured client for it. For each list it replays pending operations, decides
 * between ctag-based and sync-token-based sync, and runs a SyncRunner before committing. Push
 * topics and subscription data found along the way are registered during the loop and subscribed
 * once after it, and only while the account still exists.
 */
package caldav.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import model.AccountInfo;

import push.PushSubscription;
import push.PushTrigger;

import caldav.res.StringRes;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import logging.Logger;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.impl.client.AbstractHttpClient;
import org.dmfs.android.authenticator.Password;
import org.dmfs.caldav.authenticator.AuthenticatorActivity;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.CalDavCalendarResource;
import org.dmfs.dav.resources.PrivilegeSupport;
import org.dmfs.utils.AuthorityReadOnly;
import org.dmfs.webcal.WebCalFeed;
import org.dmfs.webcal.WebCalResource;

import sync.adapter.BaseSyncAdapter;

import sync.ProviderTaskStore;
import sync.TaskEntitySource;

import config.ConfigRes;

import app.dav2.CertificateTrustManager;
import app.dav2.CalDavClient;
import app.dav2.CertificateHandler;

import app.push.ClientIdInterceptor;

import calendar.sync.CalendarResourceHolder;

import errors.DavNotFoundException;
import errors.StatusException;

import httpauth.HttpClientAuthenticator;

import time.compat.AssetLoader;

import dav.sync.SyncKeyValueStore;

import dav.sync.SyncKeys;

import certconfig.CertificateConfig;
import cleanup.SyncCleanup;
import customizer.ClientCustomizer;
import keystore.KeyStoreLoader;
import syncrun.SyncMode;
import syncrun.SyncRunner;
import sync2.SyncNames;
import iterable.ResourceIterable;
import settings.ProxySettings;
import remote.RemoteCollection;
import util.CertificateUtils;
import filter.ResourceFilter;

public class TaskSyncAdapter extends BaseSyncAdapter {

    private static final String TAG = "org.dmfs.caldav.syncadapter.TaskSyncAdapter";

    /**
     * Upper bound for one sync batch: 200 on SDK 14 and later, otherwise 120; performSync divides
     * it further by the reduce factor and by 2.
     */
    private final static int syncBatchSize = Build.VERSION.SDK_INT >= 14 ? 200 : 120;

    public TaskSyncAdapter(Context context, boolean autoInitialize) {
        super(context, false);
    }

    /**
     * Refreshes the local list set from the server's collection listing at the account URL. On
     * success it marks the authority syncable, which performSync relies on when it enables
     * automatic sync for newly initialized accounts.
     */
    private void syncTaskLists(AccountInfo accountInfo, Account account, String authority, HttpClientAuthenticator authenticator, String userAgent, boolean preEmptiveAuth) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        URI url = accountInfo.getUri();
        String urlString = url.toASCIIString();
        new AuthorityReadOnly(account, authority).value(context).booleanValue();
        Logger.verbose(TAG, "url " + urlString);

        // Webcal account roots have no collection listing, so nothing is added or removed for
        // them.
        if (urlString.startsWith("webcal")) {
            return;
        }

        CalDavClient client = new CalDavClient(getContext(), urlString);
        // Uses the per-account socket_timeout when it parses as an int, otherwise the app default;
        // if both fail, the client keeps its own timeout.
        try {
            client.setSocketTimeout(Integer.parseInt(accountManager.getUserData(account, "socket_timeout")));
        }
        catch (Exception e) {
            try {
                client.setSocketTimeout(Integer.parseInt(getContext().getString(StringRes.defaultSocketTimeout)));
            }
            catch (Exception e1) {
            }
        }
        // with a custom user agent configured, the collections are listed using a fixed iOS user agent
        if (!TextUtils.isEmpty(userAgent)) {
            client.setUserAgent("iOS/5.0.1 (9A405) dataaccessd/1.0", null);
        }
        else {
            client.setUserAgent(context.getString(StringRes.userAgent), new CertificateHandler(context));
        }

        // The account flag turns off hostname checking for this client only; each per-list client
        // in performSync reads the same flag again.
        if (Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification"))) {
            client.setHostnameVerifier(new AllowAllHostnameVerifier());
        }

        KeyStore keyStore = new CertificateTrustManager(context).keyStore;

        // Certificates are validated against a key store derived from the account's certificate
        // config and the app trust store, and arbitrary certificates are refused.
        client.setKeyStore(new KeyStoreLoader<>(accountInfo.getCertificateConfig(), keyStore).value());
        client.setAllowAnyCertificate(false);

        // set proxy configuration
        client.setProxy(ProxySettings.getProxy(context, account));

        client.configureClient(authenticator);
        client.setAuthSchemeFactory(authenticator.getAuthSchemeFactory(), preEmptiveAuth);

        try {
            // Only the raw path of the account URL is passed, so percent-encoding in the path is
            // kept as stored.
            List<AbstractCalendarResource> calendars = client.listCalendars(URI.create(urlString).getRawPath());

            // An empty listing returns before any local list is touched, so lists are never
            // deleted because the server returned no collections.
            if (calendars.isEmpty()) {
                return;
            }

            ProviderTaskStore provider = new ProviderTaskStore(context, account.name, account.type, authority);

            ProviderTaskStore.ListInfo[] taskLists = provider.getLists();

            // create a hash map of all current collections by the sync id (the canonical url of task list)
            Map<String, ProviderTaskStore.ListInfo> collections = new HashMap<String, ProviderTaskStore.ListInfo>();
            // create a list to store the collections that have been deleted
            List<ProviderTaskStore.ListInfo> deletedCollections = new ArrayList<ProviderTaskStore.ListInfo>(20);

            // Every local list starts out as a deletion candidate and is struck off when a server
            // collection matches it.
            for (ProviderTaskStore.ListInfo listInfo : taskLists) {
                collections.put(listInfo.syncId, listInfo);
                deletedCollections.add(listInfo);
            }

            // Picks a random start in the palette so that colorless lists added across accounts
            // don't all get the same first color.
            int newColorCounter = (int) (Math.random() * (double) AuthenticatorActivity.colorPalette.length);


            // The ResourceFilter decides which collections from the listing are considered at all.
            for (AbstractCalendarResource todoList : new ResourceIterable<AbstractCalendarResource>(calendars, new ResourceFilter<AbstractCalendarResource>())) {
                String canonicalName = todoList.getUri().toString();
                if (todoList instanceof CalDavCalendarResource) {
                    canonicalName = "caldav" + canonicalName.substring(4);
                }
                else if (todoList instanceof WebCalResource) {
                    continue;
                }

                // A list counts as known if it is stored under either the rewritten name or the
                // plain URI, so lists saved under either form keep matching.
                if (!collections.containsKey(canonicalName) && !collections.containsKey(todoList.getUri().toString())) {
                    // new list

                    // check if it is a task list
                    if (todoList.supportsComponent(AbstractCalendarResource.ComponentType.VTODO) || todoList.isOnlyComponent(AbstractCalendarResource.ComponentType.VTIMEZONE)) {
                        Logger.verbose(TAG, "adding task list " + canonicalName);
                        int color;
                        // A server color wins; otherwise the next palette entry is used, e.g. with
                        // 8 colors and counter 7 the list gets entry 7 and the counter wraps to 0.
                        if (todoList.getColor() != null) {
                            color = todoList.getColor();
                        }
                        else {
                            color = AuthenticatorActivity.colorPalette[newColorCounter];
                            newColorCounter = (newColorCounter + 1) % AuthenticatorActivity.colorPalette.length;
                        }
                        provider.insertList(todoList.getName(), canonicalName, color, true);
                    }
                }
                else {
                    // list is known
                    ProviderTaskStore.ListInfo collection = collections.remove(canonicalName);
                    // Removing the entry from the map means a second server entry with the same
                    // URI finds nothing and is skipped by the next check.
                    if (collection == null) {
                        collection = collections.remove(todoList.getUri().toString());
                    }
                    if (collection == null) {
                        continue;
                    }

                    // Struck off so that the cleanup loop below keeps this list.
                    deletedCollections.remove(collection);

                    String syncColorAndName = accountManager.getUserData(account, "sync_color_and_name");
                    // Name and color follow the server unless the account explicitly stores
                    // "false"; a missing setting counts as enabled.
                    if (syncColorAndName != null && !Boolean.parseBoolean(syncColorAndName)) {
                        // sync color or name is disabled
                        continue;
                    }

                    if (todoList instanceof WebCalResource && ((WebCalResource) todoList).isManaged()) {
                        // don't update managed webcalendar
                        continue;
                    }
                    Integer color = todoList.getColor();
                    final String name = todoList.getName();

                    if (color != null && collection.color != color) {
                        // update color if it has changed
                        provider.setListColor(collection.listId, color);
                    }
                    // The name is only written when the server reports one and it differs, so a
                    // null server name never clears the local name.
                    if (name != null && !name.equals(collection.name)) {
                        // update name if it has changed
                        provider.setListName(collection.listId, name);
                    }
                }
            }

            // remove deleted collections
            for (ProviderTaskStore.ListInfo collection : deletedCollections) {
                // Any local list that matched no server collection in this listing is deleted
                // together with its tasks in the provider.
                provider.deleteList(collection.listId);
            }

            // Changes are flushed before the timestamp is written, so performSync's daily check
            // only sees a completed refresh.
            provider.flush();
            accountManager.setUserData(account, "last_tasks_collection_sync", Long.toString(System.currentTimeMillis()));
        }
        catch (Exception e) {
            // Any failure while listing or applying lists ends the refresh without marking the
            // authority syncable; the finally block still shuts the client down.
            return;
        }
        finally {
            client.shutdown2();
        }

        // Reached only after a successful refresh, which is what lets performSync's initialize
        // branch turn on automatic sync.
        ContentResolver.setIsSyncable(account, authority, 1);
    }

    /**
     * Entry point for one sync run. It returns true when all lists synced without errors, and also
     * in cases where a retry would not help, such as a missing CalDAV service, missing permissions
     * or an account removed mid-sync.
     */
    @Override
    public boolean performSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult, final HttpClientAuthenticator authenticator) throws Exception {
        AccountInfo accountInfo;
        try {
            // An account without a CalDAV service is made non-syncable for this authority so the
            // framework stops scheduling it.
            accountInfo = findAccountService(account, "caldav");
        }
        catch (NoSuchElementException e) {
            Logger.verbose(TAG, "no caldav");

            // disable syncing
            ContentResolver.setIsSyncable(account, authority, 0);
            return true;
        }

        if (!checkPermissions(authority)) {
            // permission missing
            return true;
        }

        for (String key : extras.keySet()) {
        }

        String push = accountManager.getUserData(account, "enable_push");
        // An explicit "true" or "false" wins; only a missing value falls back to the app default,
        // e.g. "false" disables push even if the default is true.
        final boolean enablePush = (Boolean.parseBoolean(push) || (push == null && Boolean.parseBoolean(context.getString(StringRes.defaultEnablePush))));

        PushTrigger pushTrigger = new PushTrigger(context, account, authority);
        // 7*24*60*60 gives 604800, the number of seconds in a week.
        pushTrigger.setExpiration(7 * 24 * 60 * 60);

        String pinnedCertificate = accountManager.getUserData(account, "CERT");
        // A pinned certificate is added to every per-list client and also makes the push
        // subscription skip hostname checks.
        X509Certificate pinnedCert = pinnedCertificate == null ? null : CertificateUtils.parseCertificate(pinnedCertificate);

        String userAgent = accountManager.getUserData(account, "fake_user_agent");
        boolean preEmptiveAuth = Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH"));
        String userName = accountManager.getUserData(account, "USER");
        String rootUrl = accountManager.getUserData(account, "URL");

        boolean isPendingOperations = extras.getBoolean("org.dmfs.SYNC_PENDING_OPERATIONS", false);
        boolean isCollectionSync = extras.getBoolean("org.dmfs.SYNC_COLLECTIONS", false);
        // Collection-only requests and initialize requests refresh the list set first; a
        // collection-only request ends here.
        if (isCollectionSync || extras.getBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE, false)) {
            syncTaskLists(accountInfo, account, authority, authenticator, userAgent, preEmptiveAuth);

            // Automatic sync follows the syncable state that syncTaskLists sets to 1 only after a
            // successful refresh.
            if (extras.getBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE, false)) {
                // automatically set syncable for newly created accounts
                ContentResolver.setSyncAutomatically(account, authority, ContentResolver.getIsSyncable(account, authority) == 1);
            }

            if (isCollectionSync) {
                return true;
            }
        }
        String lastSync = accountManager.getUserData(account, "last_tasks_collection_sync");
        // The list set is also refreshed when the last refresh is missing, not numeric, or more
        // than one day (86,400,000 ms) old.
        if (lastSync == null || !TextUtils.isDigitsOnly(lastSync) || Long.parseLong(lastSync) + DateUtils.DAY_IN_MILLIS < System.currentTimeMillis()) {
            Logger.verbose(TAG, "syncing collections");
            syncTaskLists(accountInfo, account, authority, authenticator, userAgent, preEmptiveAuth);
        }

        Logger.verbose(TAG, CertificateUtils.join(", ", extras.keySet()));
        boolean isUpload = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);
        Logger.debug(TAG, "is Upload: " + isUpload);

        context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences", 0);

        AssetLoader.initAssets(context);

        Logger.verbose(TAG, "syncing tasks");

        // one-way sync if the account, the app configuration or the authority is read only
        boolean roSync = (Boolean.parseBoolean(accountManager.getUserData(account, "RO")) || Boolean.parseBoolean(getContext().getString(ConfigRes.forceReadOnly)) || new AuthorityReadOnly(account, authority).value(context));

        // Server read-only only matters when roSync is also set; the two are combined into
        // serverReadOnlySync for the runner.
        boolean serverReadOnly = Boolean.parseBoolean(accountManager.getUserData(account, "SRO"));

        accountManager.getUserData(account, "CONFLICTPOLICY");

        // A missing or zero factor means no reduction; larger factors are capped so batches stay
        // at least 1. For example, with batch size 200, a factor of 150 becomes 100, giving
        // 200/100/2 = 1.
        int REDUCESYNCSET = extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET");
        if (REDUCESYNCSET == 0) {
            REDUCESYNCSET = 1;
        }
        else {
            if (2 * REDUCESYNCSET > syncBatchSize) {
                REDUCESYNCSET = syncBatchSize / 2;
            }
        }
        if (REDUCESYNCSET > 1) {
            Logger.verbose(TAG, "reducing sync set by factor " + REDUCESYNCSET);
        }

        ProviderTaskStore taskStore = new ProviderTaskStore(context, account.name, account.type, authority);

        // use compatibility sync method for calendars that don't support sync reports
        boolean useCompatSyncMethod = Boolean.parseBoolean(accountManager.getUserData(account, "use_compat_sync_method"));

        // The cleanup object filters items on each client and is executed once after all lists are
        // done.
        SyncCleanup cleanup = new SyncCleanup(context, "ignored_", authority, account);

        // setup KeyStore for certificates
        KeyStore keyStore = new CertificateTrustManager(context).keyStore;

        ProviderTaskStore.ListInfo[] taskLists = taskStore.getLists();

        String authName = null;
        Map<URI, PushSubscription> pushInfo = null;
        URI pushUri = null;
        // syncSuccessFull collects the runner results, and hadSyncErrors records dummy etags from
        // sync-token syncs; both must be clean for performSync to return true.
        boolean syncSuccessFull = true;
        boolean hadSyncErrors = false;

        // Each list gets its own client, which the finally block shuts down even when the list is
        // skipped with continue.
        for (ProviderTaskStore.ListInfo listInfo : taskLists) {
            CalDavClient client = null;
            try {

                // skip disabled lists
                if (!listInfo.enabled) {
                    Logger.verbose(TAG, "skipping " + listInfo.syncId);
                    continue;
                }
                // local changes are only uploaded if the sync is not read only
                boolean needsUpload = listInfo.dirty && !roSync;
                String id = listInfo.syncId;
                // A missing sync version becomes "", so it never equals a non-empty ctag or sync
                // token and a full sync follows.
                String syncVersion = listInfo.syncVersion == null ? "" : listInfo.syncVersion;
                boolean isVersion2 = id.startsWith("https://caldav.calendar.yahoo.com");
                // For sync ids on this one host, "%25" is turned back into "%" before the id is
                // used as the request URL.
                if (isVersion2) {
                    id = id.replaceAll("%25", "%");
                }

                // In pending-operations mode, lists without queued operations are skipped before
                // any network traffic.
                if (isPendingOperations) {
                    // pending operations only -> check if there are pending operations
                    SyncKeyValueStore syncData = listInfo.extra;
                    if (syncData == null || syncData.get(SyncKeys.PENDING_OPERATIONS) == null) {
                        Logger.info(TAG, "no pending opertaions to sync on " + listInfo.name + ", skipping");
                        continue;
                    }
                }

                Logger.verbose(TAG, "Syncing " + id + " " + userName);

                if (id.startsWith("webcal")) {
                    client = new WebCalFeed(context, "http" + id.substring(6));
                }
                else {
                    if (id.startsWith("caldav")) {
                        client = new CalDavClient("http" + id.substring(6));
                    }
                    else {
                        client = new CalDavClient(id);
                    }
                }
                if (Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification"))) {
                    client.setHostnameVerifier(new AllowAllHostnameVerifier());
                }

                // The push client id header is only added when push is enabled and an id exists.
                String clientId = pushTrigger.getClientId(account);
                if (clientId != null && enablePush) {
                    client.addRequestInterceptor(new ClientIdInterceptor(clientId));
                }

                client.setExtraProps(enablePush);
                CertificateConfig keystoreStatus = accountInfo.getCertificateConfig();
                client.setKeyStore(new KeyStoreLoader<>(keystoreStatus, keyStore).value());
                client.setAllowAnyCertificate(false);

                // Authentication is configured for every CalDAV list, but for webcal lists only
                // when the account root itself is webcal.
                if (!id.startsWith("webcal") || rootUrl.startsWith("webcal")) {
                    client.configureClient(authenticator);
                    client.setAuthSchemeFactory(authenticator.getAuthSchemeFactory(), preEmptiveAuth);
                }

                // setup proxy
                client.setProxy(ProxySettings.getProxy(context, account));

                // The cleanup filter sees every item the client fetches, so ignored items are
                // handled consistently across lists.
                client.setItemFilter(cleanup);

                try {
                    client.setSocketTimeout(Integer.parseInt(accountManager.getUserData(account, "socket_timeout")));
                }
                catch (Exception e) {
                    try {
                        client.setSocketTimeout(Integer.parseInt(getContext().getString(StringRes.defaultSocketTimeout)));
                    }
                    catch (Exception e1) {
                    }
                }

                // overwrite the UserAgent header if needed
                if (!TextUtils.isEmpty(userAgent)) {
                    client.setUserAgent(userAgent, null);
                }
                else {
                    String appName = context.getString(StringRes.userAgent);
                    client.setUserAgent(appName, new CertificateHandler(context));
                }

                // Without roSync the client may write; otherwise it stays read only and local
                // changes are not uploaded.
                if (!roSync) {
                    client.disableReadOnly();
                }
                else {
                    Logger.verbose(TAG, "one-way-sync enabled - syncing read only");
                }

                if (pinnedCert != null) {
                    client.addServerCertificate(pinnedCert);
                }

                // The DAV support check runs only until an auth scheme is known. A failed check
                // skips just this list, and the next list tries again.
                if (authName == null) {
                    if (!client.checkDavSupport()) {
                        Logger.verbose(TAG, "url check failed");
                        continue;
                    }
                    authName = client.getAuthSchemeName();
                }

                // Basic auth credentials are sent with the first request, which saves a challenge
                // round trip per request.
                if ("BASIC".equalsIgnoreCase(authName)) {
                    // enable preemptive authentication if basic auth is used.
                    client.setPreemptiveAuth(true);
                }

                AbstractCalendarResource calendar;
                boolean readOnlyCollection;
                try {
                    // discoverCalendar also supplies the privileges; the collection is treated as
                    // read only unless any of all, write, write-content or write-acl is granted.
                    calendar = client.discoverCalendar();
                    // the collection is read only unless it grants any write privilege
                    readOnlyCollection = !(calendar instanceof PrivilegeSupport)
                            || !(((PrivilegeSupport) calendar).hasPrivilege(PrivilegeSupport.Privilege.all)
                            || ((PrivilegeSupport) calendar).hasPrivilege(PrivilegeSupport.Privilege.write)
                            || ((PrivilegeSupport) calendar).hasPrivilege(PrivilegeSupport.Privilege.write_content)
                            || ((PrivilegeSupport) calendar).hasPrivilege(PrivilegeSupport.Privilege.write_acl));

                    if (authName == null) {
                        authName = client.getAuthSchemeName();

                        if (authName == null && readOnlyCollection) {
                            // With no auth scheme and no write privilege, password accounts retry
                            // discovery with preemptive auth, since the server may have answered
                            // anonymously.
                            if (authenticator instanceof Password) {
                                // in case the server fails to provide WebDAV authentication, we try preemptive authentication
                                Logger.info(TAG, "still not authenticated, enabling preemptive authentication");
                                client.setPreemptiveAuth(true);
                                calendar = client.discoverCalendar();
                                readOnlyCollection = !(calendar instanceof PrivilegeSupport)
                                        || !(((PrivilegeSupport) calendar).hasPrivilege(PrivilegeSupport.Privilege.all)
                                        || ((PrivilegeSupport) calendar).hasPrivilege(PrivilegeSupport.Privilege.write)
                                        || ((PrivilegeSupport) calendar).hasPrivilege(PrivilegeSupport.Privilege.write_content)
                                        || ((PrivilegeSupport) calendar).hasPrivilege(PrivilegeSupport.Privilege.write_acl));
                            }
                        }
                        authName = client.getAuthSchemeName();
                    }
                }
                catch (StatusException e) {
                    Logger.error(TAG, "could not get calendar info", e);
                    continue;
                }

                // send pending operations
                SyncKeyValueStore syncData = listInfo.extra;
                // Queued operations are replayed before syncing; on success they are cleared and
                // flushed, and on failure they stay queued for the next run.
                if (syncData != null && syncData.get(SyncKeys.PENDING_OPERATIONS) != null) {
                    try {
                        client.applyPendingOperations(listInfo.extra.get(SyncKeys.PENDING_OPERATIONS));
                        taskStore.setSyncData(listInfo.listId, null);
                        taskStore.flush();
                    }
                    catch (Exception e) {
                        Logger.warnException(TAG, "can't update calendar ", e);
                    }
                }

                // Pending-operations mode stops after the replay; the else branch continues with
                // the next list.
                if (!isPendingOperations) {
                    // Collections that support VTODO, or declare only VTIMEZONE, are synced; all
                    // others are skipped.
                    if (!calendar.supportsComponent(AbstractCalendarResource.ComponentType.VTODO)) {
                        if (!calendar.isOnlyComponent(AbstractCalendarResource.ComponentType.VTIMEZONE)) {
                            Logger.notice(TAG, "calendar does not support VTODO component");
                            continue;
                        }
                    }

                    // Each CalDAV list with a push topic registers it under its list id; the
                    // subscription data kept is that of the last such list.
                    String pushTopic = calendar.getPushTopic();
                    if (pushTopic != null) {
                        if (calendar instanceof CalDavCalendarResource) {
                            pushTrigger.registerTopic(pushTopic, Long.toString(listInfo.listId));
                            pushInfo = ((CalDavCalendarResource) calendar).getExtraProperties();
                            pushUri = ((CalDavCalendarResource) calendar).getPushSubscribeUri();
                        }
                    }

                    TaskEntitySource taskSource = new TaskEntitySource(taskStore, listInfo.listId);
                    boolean syncTokenSync;
                    // Sync-token sync is used only when the server grants sync-collection and the
                    // compat method is off; otherwise ctag comparison is used.
                    if (!calendar.hasCurrentUserPrivilege(SyncNames.SyncCollectionName.syncCollection) || useCompatSyncMethod) {
                        // ctag based sync
                        String ctag = calendar.getCTag();
                        // An unchanged ctag (longer than 2 characters) ends the list if nothing
                        // may be uploaded or nothing is dirty.
                        if (!TextUtils.isEmpty(ctag) && ctag.length() > 2 && ctag.equals(syncVersion) && (roSync || readOnlyCollection)) {
                            Logger.info(TAG, "nothing to sync, ctag did not change & collection is read only");
                            continue;
                        }
                        if (!TextUtils.isEmpty(ctag) && ctag.length() > 2 && ctag.equals(syncVersion) && !needsUpload) {
                            Logger.info(TAG, "nothing to sync, collection not dirty & ctag did not change");
                            continue;
                        }
                        // With an unchanged ctag and an upload request, reset2 skips fetching so
                        // that only local changes are sent.
                        if (!TextUtils.isEmpty(ctag) && ctag.length() > 2 && ctag.equals(syncVersion) && isUpload) {
                            Logger.info(TAG, "no changes on remote collection, faking sync-collection");
                            client.reset2();
                        }
                        else {
                            client.sync(null, true, useCompatSyncMethod);
                        }
                        syncTokenSync = false;
                    }
                    else {
                        // sync-token based sync
                        String syncToken = calendar.getCTag();
                        // The same checks as for ctags apply, but without the length requirement.
                        if (!TextUtils.isEmpty(syncToken) && syncToken.equals(syncVersion) && (roSync || readOnlyCollection)) {
                            Logger.info(TAG, "nothing to sync, sync-token did not change & collection is read only");
                            continue;
                        }
                        if (!TextUtils.isEmpty(syncToken) && syncToken.equals(syncVersion) && !needsUpload) {
                            Logger.info(TAG, "nothing to sync, collection not dirty & sync-token did not change");
                            continue;
                        }
                        if (!TextUtils.isEmpty(syncToken) && syncToken.equals(syncVersion)) {
                            Logger.info(TAG, "no changes on remote collection, faking sync-collection for upload");
                            client.reset2();
                        }
                        else {
                            Logger.verbose(TAG, "synctoken: " + syncVersion);
                            // The stored token asks for changes since the last sync; an empty
                            // token asks for everything.
                            client.sync(syncVersion, true, false);
                            String newSyncToken = client.getSyncToken();
                            // The server may return the same token again, in which case a clean
                            // list needs no runner pass.
                            if (!TextUtils.isEmpty(newSyncToken) && newSyncToken.equals(syncVersion) && !needsUpload) {
                                Logger.info(TAG, "nothing to sync, collection not dirty & sync-token did not change");
                                continue;
                            }
                            // Dummy etags mark the run as having errors even if the runner reports
                            // success.
                            hadSyncErrors |= client.hasDummyEtags();
                        }
                        syncTokenSync = true;
                    }

                    RemoteCollection remote = new RemoteCollection(client);
                    // Write protection comes from the sync mode or the collection privileges,
                    // while serverReadOnlySync needs both roSync and the account's SRO flag.
                    boolean readOnly = roSync || readOnlyCollection;
                    boolean serverReadOnlySync = roSync && serverReadOnly;
                    CalendarResourceHolder holder = new CalendarResourceHolder(calendar);
                    SyncRunner runner = new SyncRunner(remote, taskSource, readOnly, serverReadOnlySync, holder);
                    // E.g. 200 / 1 / 2 = 100 items per batch; with factor 3, 200 / 3 / 2 = 33.
                    runner.setBatchSize(syncBatchSize / REDUCESYNCSET / 2);
                    boolean success = runner.run(new SyncMode(1), 3000);
                    // The presence of the account is checked before commit so that nothing is
                    // written for an account deleted during the run.
                    if (!hasAccount(account)) {
                        Logger.warn(TAG, "account has been removed during sync, not committing changes");
                        return true;
                    }
                    runner.commit();
                    // A server that reports more results schedules a retry instead of looping
                    // here.
                    if (client.isMoreToCome()) {
                        markRetryRequested();
                    }
                    syncSuccessFull &= success;

                    String newSyncVersion;
                    if (syncTokenSync) {
                        newSyncVersion = client.getSyncToken();
                    }
                    else {
                        newSyncVersion = calendar.getCTag();
                    }
                    // The new version is stored only after a successful run and only if it
                    // changed, so a failed run repeats against the old version.
                    if (!TextUtils.isEmpty(newSyncVersion) && !newSyncVersion.equals(listInfo.syncVersion) && success) {
                        taskStore.setSyncVersion(listInfo.listId, newSyncVersion, true);
                        taskStore.flush();
                    }

                    String syncColorAndName = accountManager.getUserData(account, "sync_color_and_name");
                    // Name and color are taken from the discovered collection after a successful
                    // run, again unless the account stores "false".
                    if (success && (syncColorAndName == null || Boolean.parseBoolean(syncColorAndName))) {
                        Integer color = calendar.getColor();
                        String name = calendar.getName();
                        if (color != null && color.intValue() != listInfo.color) {
                            taskStore.setListColor(listInfo.listId, color);
                        }
                        if (name != null && !name.equals(listInfo.name)) {
                            taskStore.setListName(listInfo.listId, name);
                        }
                    }
                    // Read-only collections are hidden from view; writable ones are shown.
                    taskStore.setListVisible(listInfo.listId, !readOnlyCollection);
                    taskStore.flush();
                }
                else {
                    Logger.verbose(TAG, "not continuing after syncing pending operations");
                    continue;
                }
            }
            catch (DavNotFoundException e) {
                // A collection the server no longer has disables the list instead of failing the
                // whole sync.
                Logger.verbose(TAG, e.getMessage());
                taskStore.setListEnabled(listInfo.listId, false);
                taskStore.flush();
            }
            catch (StatusException e) {
                int status = e.statusCode;
                // 403 and 410 also disable the list. Other statuses abort the run for CalDAV
                // lists, while webcal lists are left as they are and the loop moves on.
                if (status == 403) {
                    Logger.verbose(TAG, e.getMessage());
                    taskStore.setListEnabled(listInfo.listId, false);
                    taskStore.flush();
                }
                else if (status != 410) {
                    if (!listInfo.syncId.startsWith("webcal")) {
                        throw e;
                    }
                }
                else {
                    Logger.verbose(TAG, e.getMessage());
                    taskStore.setListEnabled(listInfo.listId, false);
                    taskStore.flush();
                }
            }
            finally {
                if (client != null) {
                    client.shutdown2();
                }
            }
            // Change tracking is reset after every list, whether it synced, was skipped or failed
            // with a handled status.
            taskStore.resetChanges();
        }

        // Cleanup runs once after every list has been visited.
        cleanup.execute();
        if (hasAccount(account)) {
            // Subscription uses the data of the last list that exposed a push topic, and only when
            // push is enabled.
            if (pushUri != null && enablePush) {
                // Hostname checks are dropped for the subscription when the account disables them
                // or a certificate is pinned.
                pushTrigger.subscribe(pushInfo, pushUri, keyStore,
                        Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification"))
                                || pinnedCert != null ? new AllowAllHostnameVerifier() : null,
                        new ClientCustomizer() {
                            @Override
                            public void customize(AbstractHttpClient httpClient) {
                                authenticator.configure(httpClient);
                            }
                        });
            }
            // Registered topics are committed and the full-sync flag is cleared only while the
            // account still exists.
            pushTrigger.commit();
            accountManager.setUserData(account, "FULLSYNC", "false");
            return syncSuccessFull && !hadSyncErrors;
        }
        Logger.warn(TAG, "account has been removed during commit");
        return true;
    }
}
