/*
 * Runs one sync pass for an account on the sync framework's thread. onPerformSync checks the
 * device, alarm, logging, push and network settings, then normalizes the stored token type and
 * builds an authenticator. It then calls the subclass's performSync and turns each kind of failure
 * into a retry, a delay, a failure count or a user notification. Per-account settings, counters
 * and the last-success time are kept in AccountManager user data, so runs share state through
 * those keys; the one field shared within a run is the retry flag, which performSync sets through
 * markRetryRequested. findAccountService and configureConnection look up a server description for
 * an account and configure a DAV client from the same user-data settings.
 */
package sync.adapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncAdapterType;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import errors.StatusException;
import errors.ProcessingException;

import model.AccountInfo;

import httpauth.HttpClientAuthenticator;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import logging.Logger;

import auth.AuthMethodProvider;
import auth.AuthTokenException;
import auth.SecretStore;
import auth.SyncAuthException;
import auth.SyncAuthenticator;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.appOnSdWarning.AppOnSdWarning;
import org.dmfs.bugNotifications.BugNotification;

import resources.SyncStrings;

import app.dav2.CertificateHandler;
import app.dav2.CertificateTrustManager;
import app.dav2.CertificateValidationException;
import app.dav2.DavClient2;

import caldav.res.StringRes;

import keystore.KeyStoreLoader;

import settings.ProxySettings;

import util.CertificateUtils;

import accounts.AccountServiceException;

import remote.SyncServiceException;

import ipc.TimedFuture;
import binding.ServiceBinder;

import iterators.ServiceIterator;

import lazy.transform.MappedOptional;

import optional.OptionalValue;

import app.device.DeviceMatcher;

import push.PushTrigger;

import remote.AccountService;

import permissions.PermissionChecker;
import permissions.PermissionQuery;

/**
 * Generic sync adapter.
 *
 */
public abstract class BaseSyncAdapter extends AbstractThreadedSyncAdapter
{

    /**
     * the sync adapter context
     */
    protected final Context context;

    /**
     * the account manager
     */
    protected final AccountManager accountManager;

    /**
     * flag indicating whether a retry was requested.
     */
    private boolean retryRequested = false;

    /**
     * Maps the mobile network subtypes to the flag bits of the allowed networks mask.
     */
    public final static Map<Integer, Integer> networkFlags = new HashMap<Integer, Integer>();


    static {
        new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Each TelephonyManager subtype code maps to one bit of the DATASERVICES mask, and
        // isNetworkAllowed ANDs that bit with the mask. With mask 1, the subtypes mapped to 1 pass
        // while LTE, mapped to 32, does not. Subtypes missing from this map are decided by the
        // mask's highest bit.
        networkFlags.put(13 /* TelephonyManager.NETWORK_TYPE_LTE */, 32);
        networkFlags.put(3 /* TelephonyManager.NETWORK_TYPE_UMTS */, 1);
        networkFlags.put(10 /* TelephonyManager.NETWORK_TYPE_HSPA */, 1);
        networkFlags.put(15 /* TelephonyManager.NETWORK_TYPE_HSPAP */, 1);
        networkFlags.put(8 /* TelephonyManager.NETWORK_TYPE_HSDPA */, 1);
        networkFlags.put(9 /* TelephonyManager.NETWORK_TYPE_HSUPA */, 1);
        networkFlags.put(7 /* TelephonyManager.NETWORK_TYPE_1xRTT */, 1);
        networkFlags.put(12 /* TelephonyManager.NETWORK_TYPE_EVDO_B */, 1);
        networkFlags.put(5 /* TelephonyManager.NETWORK_TYPE_EVDO_0 */, 1);
        networkFlags.put(6 /* TelephonyManager.NETWORK_TYPE_EVDO_A */, 1);
        networkFlags.put(4 /* TelephonyManager.NETWORK_TYPE_CDMA */, 2);
        networkFlags.put(14 /* TelephonyManager.NETWORK_TYPE_EHRPD */, 2);
        networkFlags.put(2 /* TelephonyManager.NETWORK_TYPE_EDGE */, 16);
        networkFlags.put(1 /* TelephonyManager.NETWORK_TYPE_GPRS */, 4);
    }

    /**
     * Constructor.
     */
    public BaseSyncAdapter(Context context, boolean autoInitialize)
    {
        // The autoInitialize flag goes straight to the parent; the account manager is fetched once
        // and used for all user-data reads and writes below.
        super(context, autoInitialize);
        this.context = context;
        accountManager = AccountManager.get(context);
    }


    /**
     * Look for and reset IsSyncable flags for given account.
     *  @param context Current context
     * @param account Account which should have its IsSyncable flags checked
     */
    private void resetSyncableFlags(Context context, Account account) 
    {

        // Goes over every registered sync adapter type of the account's type. An authority whose
        // provider can't be acquired but is still marked syncable (1) is set back to -1, the
        // unknown state; authorities of other account types are left alone.
        SyncAdapterType[] adapterTypes = ContentResolver.getSyncAdapterTypes();
        for (SyncAdapterType adapterType : adapterTypes)
        {
            if (adapterType.accountType.equals(account.type))
            {
                ContentProviderClient providerClient = context.getContentResolver().acquireContentProviderClient(adapterType.authority);
                if (providerClient == null && ContentResolver.getIsSyncable(account, adapterType.authority) == 1)
                {
                    ContentResolver.setIsSyncable(account, adapterType.authority, -1);
                }
                else if (providerClient != null) 
                {
                    // The client was acquired only to probe whether the provider exists, so it is
                    // released at once.
                    providerClient.release();
                }
            }
        }
    }


    /**
     * Returns true if the device is connected to one of the desired networks, {@code false} otherwise.
     *
     * @param networkMask
     *            a bitmask indicating which network types are acceptable.
     * @return {@code true} if this device has network connectivity, {@code false} otherwise.
     */
    public static boolean isNetworkAllowed(Context context, int networkMask, boolean requireInteraction,
        String respectBackgroundSetting)
    {
        // Decides by network type: Wi-Fi needs bit 0x08, Bluetooth 0x40, Ethernet 0x80 and WiMAX
        // 0x100. Mobile uses the networkFlags bit of its subtype, and anything else is left to the
        // highest bit.
        ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = connectMgr.getActiveNetworkInfo();
        if (info == null)
        {
            // no active network
            return false;
        }

        int netType = info.getType();
        int netSubtype = info.getSubtype();

        Logger.debug("org.dmfs.syncadapter.SyncAdapter", "background data setting: " + respectBackgroundSetting + "  background data value:" +
            connectMgr.getBackgroundDataSetting());


        Logger.debug("org.dmfs.syncadapter.SyncAdapter",  "network type: " + netType + "   newtork subtype: " + netSubtype
                + "   is connected: " + info.isConnected() +
            "   is available: " + info.isAvailable());

        // Base test for every type: the network must be available, and either connected or, when
        // no background setting is stored (null or empty), just available. Example: an available
        // but unconnected network gives true with a null setting and false with "exceptwifi".
        boolean basicConnectivity = info.isAvailable() && (info.isConnected() || TextUtils.isEmpty(respectBackgroundSetting));

        if (netType == ConnectivityManager.TYPE_WIFI && (networkMask & 0x08) != 0)
        {
            // A stored "exceptwifi" lets Wi-Fi, and Ethernet below, through when they are
            // available, even if unconnected.
            return basicConnectivity || (info.isAvailable() && "exceptwifi".equals(respectBackgroundSetting));
        }

        if (netType == ConnectivityManager.TYPE_BLUETOOTH && (networkMask & 0x40) != 0)
        {
            // Bluetooth and WiMAX get no "exceptwifi" exception and need the base test.
            return basicConnectivity;
        }

        if (netType == ConnectivityManager.TYPE_ETHERNET && (networkMask & 0x80) != 0)
        {
            return basicConnectivity || (info.isAvailable() && "exceptwifi".equals(respectBackgroundSetting));
        }

        if (netType == ConnectivityManager.TYPE_WIMAX && (networkMask & 0x100) != 0)
        {
            return basicConnectivity;
        }

        if (netType == ConnectivityManager.TYPE_MOBILE)
        {
            // A listed subtype passes with the base test when its bit is in the mask; an unlisted
            // subtype passes on the mask's highest bit alone, without the connectivity test.
            // Example: mask 0x80000001 on an unlisted subtype gives true, on EDGE (bit 16) false.
            Integer flags = networkFlags.get(netSubtype);
            // unknown subtypes are allowed if the highest bit of the mask is set
            return basicConnectivity && flags != null && (flags.intValue() & networkMask) != 0
                || flags == null && (networkMask & 0x80000000) != 0;
        }

        // Other types, and Wi-Fi, Bluetooth, Ethernet or WiMAX whose mask bit is clear, end here
        // without any connectivity test. Example: Wi-Fi with mask 0x80000000 returns true although
        // 0x08 is clear.
        return (networkMask & 0x80000000) != 0;
    }


    /**
     * Returns the number of milliseconds since the last successful sync. If there was no successful sync yet the result is 0, if the stored value has an
     * invalid format the result will be the elapsed millis since the epoch (which is huge).
     *
     * @param account the account to check for the last successful sync.
     * @return the number of milliseconds since now the last successful sync occured.
     */
    private long timeSinceLastSync(Account account, String tag)
    {
        // check for the time of the last successfull sync
        String savedTime = accountManager.getUserData(account, tag);
        long now = System.currentTimeMillis();
        long timeSinceLastSync = now;
        try {
            // A null savedTime gives the difference of two clock reads, about 0, so an account
            // that never synced counts as recent. A non-numeric value leaves the result at now,
            // the full time since the epoch. Example: a value stored 5000 ms ago gives about 5000.
            timeSinceLastSync = System.currentTimeMillis() - (savedTime == null ? System.currentTimeMillis() : Long.parseLong(savedTime));
        }
        catch (NumberFormatException e) {
        }

        // Integer division logs whole hours, so anything under an hour shows as 0.
        Logger.info("org.dmfs.syncadapter.SyncAdapter", "last successful sync was " + (timeSinceLastSync / 1000 / 3600) + " hours ago");

        return timeSinceLastSync;
    }


    /**
     * Increases the sync failure counter and returns it.
     *
     * @param account the account to increase the failure counter of.
     * @return the new failure counter value.
     */
    private int incrementFailCount(Account account, String tag)
    {
        // The counter is stored as decimal text under tag. With no stored value it starts from 4,
        // so the first recorded failure becomes 5; an unparsable value starts from 0; otherwise
        // the stored count is incremented. Examples: null gives 5, "2" gives 3, "abc" gives 1.
        int syncFailCount = 4;
        String oldFailCount = this.accountManager.getUserData(account, tag);
        if (oldFailCount == null)
        {
            syncFailCount = 4;
        }
        else
        {
            syncFailCount = 0;
            try {
                syncFailCount = Integer.parseInt(oldFailCount);
            }
            catch (NumberFormatException e) {
            }
        }
        // The new count is written back before returning, so failures add up across runs until the
        // success path in onPerformSync writes "0" to the keys it resets.
        this.accountManager.setUserData(account, tag, Integer.toString(++syncFailCount));
        if (oldFailCount != null)
        {
            // Only a continued series is logged; a first failure with no stored value is silent.
            Logger.warn("org.dmfs.syncadapter.SyncAdapter", "sync failed " + syncFailCount + " time(s) in series. Failing counter: " + tag);
        }
        return syncFailCount;
    }


    /**
     * Returns the package name of the authenticator for the supplied account.
     *
     * @param accountType
     *            the account type to look for.
     * @return the package name of the authenticator for this account type, or {@code null} if the authenticator has not been found.
     */
    private String getAuthenticatorPackage(String accountType)
    {
        // Returns the package of the first authenticator whose type equals accountType;
        // TextUtils.equals also treats two nulls as equal.
        for (AuthenticatorDescription auth : accountManager.getAuthenticatorTypes())
        {
            if (TextUtils.equals(auth.type, accountType))
            {
                return auth.packageName;
            }
        }
        return null;
    }


    private static boolean matchesAccountKey(String accountKey, AccountInfo serviceAccountInfo)
    {
        // accountKey must not be null, since equals is called on it; a null key from the service
        // side just gives false.
        return accountKey.equals(serviceAccountInfo.getKey());
    }


    /*
     * Reschedules the repeating alarm that sends the sync intent, based on the account's sync interval.
     */
    private void scheduleSyncAlarm(Context context, Account account)
    {
        // Below API 21 no alarm is set at all.
        if (Build.VERSION.SDK_INT < 21)
        {
            return;
        }

        // SYNCINTERVAL is read as milliseconds, the unit AlarmManager takes; with no stored value
        // the interval is half a day.
        long updateInterval = new MappedOptional<String, Long>(Long::parseLong, new nullable.NullableValue<String>(AccountManager.get(context).getUserData(account, "SYNCINTERVAL")))
                .getOrElse(AlarmManager.INTERVAL_HALF_DAY);
        final Intent intent = new Intent("android.intent.action.SYNC");
        intent.setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        android.app.AlarmManager alarmManager = (android.app.AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Request code 1 and FLAG_UPDATE_CURRENT give an equal PendingIntent on each call, so
        // cancel removes the alarm set by an earlier run before the new one is set.
        alarmManager.cancel(pendingIntent);
        // The first trigger comes after two intervals, then it repeats every interval. Example:
        // 3600000 ms gives a first alarm about two hours from now, then one about every hour. RTC
        // alarms don't wake the device.
        alarmManager.setInexactRepeating(android.app.AlarmManager.RTC, System.currentTimeMillis() + (2 * updateInterval), updateInterval, pendingIntent);
    }


    /**
     * Show a notification for something that has gone wrong during a sync.
     */
    private void notifyConnectionError(Throwable e, Account account)
    {

        Logger.error("org.dmfs.syncadapter.SyncAdapter", "connection error: " + e.getMessage(), e);

        // only notify if the last successful sync is older than 3 days or if we should always report
        SharedPreferences preferences = context.getSharedPreferences(context.getApplicationContext().getPackageName()
                + "_preferences", Context.MODE_PRIVATE);

        // 259200000 ms is 3 × 24 × 3600 × 1000. An account with no recorded successful sync reads
        // as about 0 here, so it is notified only when report_connection_timeouts is on.
        if (timeSinceLastSync(account, "last_successfull_sync") > 259200000L || preferences.getBoolean("report_connection_timeouts", false))
        {

            // The notification id is the hash of the message text (the string "null" when there is
            // none), so repeated errors with the same message replace one notification instead of
            // adding more.
            new BugNotification.Builder(context).setNotificationId(String.valueOf(e.getMessage()).hashCode())

           .setTitleResId(SyncStrings.connectionError).setTitleRes(
                SyncStrings.connectionError).setTextRes(SyncStrings.connectionError)
                .setEnableHtml(true).setMessage(
                        context.getString(SyncStrings.connectionErrorMessage, e.getClass().getName() + ": " + e.getMessage(), account.name)
                ).setSubTextRes(SyncStrings.syncErrorText)
                .setSignature(e.getMessage()).show();
        }
    }


    /**
     * Checks whether the account is still here (did not get removed).
     *
     * @param androidAccount the android account.
     * @return {@code true} if there is an account {@code androidAccount} , {@code false} otherwise.
     */
    protected boolean hasAccount(Account androidAccount)
    {
        // An account removed while a sync is running is no longer listed, which gives false; name
        // and type must both match.
        for (Account account : accountManager.getAccountsByType(androidAccount.type))
        {
            if (account.name.equals(androidAccount.name) && (account.type.equals(androidAccount.type)))
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Checks whether we have all permissions needed to sync the given authority.
     */
    protected boolean checkPermissions(String authority)
    {
        // The checker iterates the permissions the authority needs that are still missing, so a
        // single element is enough to refuse the sync.
        PermissionChecker permissionChecker = new PermissionChecker(context, new PermissionQuery(context,

            authority));
        if (permissionChecker.iterator().hasNext())
        {
            // we're missing some permissions
            Logger.warn("org.dmfs.syncadapter.SyncAdapter", "insufficient permissions, not syncing");
            return false;
        }
        return true;
    }


    /**
     * Meant to be called from performSync to ask for one more immediate pass; onPerformSync clears
     * the flag before the first pass and reads it after that pass returns true.
     */
    protected void markRetryRequested()
    {
        retryRequested = true;
    }


    /**
     * Binds this package's account service and waits up to 100000 ms (100 s) for it. It then
     * returns the first of the account's provider servers whose key equals key. A TimeoutException
     * from the wait reaches the caller, while a SyncServiceException or RemoteException switches
     * to the account's own user data.
     */
    public AccountInfo findAccountService(Account account, final String key)
         throws RemoteException, AccountServiceException, InterruptedException, TimeoutException, SyncServiceException
    {

        // An interruption ends the lookup at once and is passed on to the caller.
        TimedFuture<AccountService> serviceBinder =
                new ServiceBinder<AccountService>(getContext(),
                        new Intent("com.taltevel.action.ACCOUNT_SERVICE").setPackage(
                       getContext().getPackageName()),
                        AccountService.Stub::asInterface);
        try {
            // ServiceIterator yields only the servers that match key, and next takes the first
            // one.
            return new ServiceIterator<>(
                       serviceBinder.awaitResult(100000L).account(account).provider().servers(), e ->
                         BaseSyncAdapter.matchesAccountKey(
                           key, e)).next();
        } catch (SyncServiceException | RemoteException e) {
            // No account service answers, or it keeps no provider data for the account (one made by a setup screen): the account's own
            // settings tell its services.
            return accountDataService(accountManager, account, key);
        } finally {
            // The binder is released whether the lookup returns or throws.
            serviceBinder.release();
        }
    }

    /**
     * The service of the given key as the account's own settings describe it, for an account the account service keeps no provider data
     * for.
     */
    public static AccountInfo accountDataService(AccountManager accountManager, Account account, String key)
    {
        // Uses the same key filter as findAccountService, applied to the services described by the
        // account's user data.
        return new ServiceIterator<>(new AccountDataServices(accountManager, account).iterator(), info ->
                     BaseSyncAdapter.matchesAccountKey(key, info)).next();
    }


    /**
     * Gives a sync client the account's connection settings, as the task sync does: hostname verification, the trusted certificates and the
     * certificate the setup trusted, the TLS mode, the proxy, the user agent and the socket timeout.
     */
    protected void configureConnection(DavClient2 client, Account account, AccountInfo accountInfo)
            throws IOException, GeneralSecurityException
    {
        // Hostname checks are dropped only when no_hostname_verification is stored as "true" in
        // any letter case; a missing value parses as false.
        if (Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification")))
        {
            client.setHostnameVerifier(new AllowAllHostnameVerifier());
        }
        client.setKeyStore(new KeyStoreLoader<>(accountInfo.getCertificateConfig(), new CertificateTrustManager(context).keyStore).value());
        // Any-certificate mode is forced off on every call, so trust rests on the key store and on
        // the certificate added at the end.
        client.setAllowAnyCertificate(false);
        client.setParanoidTls(Boolean.parseBoolean(accountManager.getUserData(account, "paranoid_tls")));
        client.setProxy(ProxySettings.getProxy(context, account));
        // A non-empty fake_user_agent is sent as it is with no handler; otherwise the app's
        // user-agent string is used together with a CertificateHandler.
        String userAgent = accountManager.getUserData(account, "fake_user_agent");
        if (!TextUtils.isEmpty(userAgent))
        {
            client.setUserAgent(userAgent, null);
        }
        else
        {
            client.setUserAgent(context.getString(StringRes.userAgent), new CertificateHandler(context));
        }
        try
        {
            // A missing socket_timeout makes parseInt(null) throw NumberFormatException too, so
            // missing and malformed values both keep the client's default.
            client.setSocketTimeout(Integer.parseInt(accountManager.getUserData(account, "socket_timeout")));
        }
        catch (NumberFormatException e)
        {
            // keep the default timeout
        }
        // When CERT is stored, its parsed certificate is added as a server certificate on top of
        // the key store set above.
        String certificate = accountManager.getUserData(account, "CERT");
        if (certificate != null)
        {
            client.addServerCertificate(CertificateUtils.parseCertificate(certificate));
        }
    }


    /**
     * Subclasses do the data transfer here. Returning false means the run stopped before
     * everything was synced, and onPerformSync then requests another sync. Returning true
     * completes the run, and any exception is sorted by the catch blocks of onPerformSync.
     */
    protected abstract boolean performSync(Account account, Bundle extras, String authority,
                                           ContentProviderClient provider, SyncResult syncResult,
                                           HttpClientAuthenticator authenticator) throws Exception;


    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
    {
        // The sync_errors channel must exist on API 26 and later before the notifications below
        // use it; creating an existing channel again is allowed and only updates its name.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager noMan =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            noMan.createNotificationChannel(new NotificationChannel("sync_errors",
                    context.getString(SyncStrings.syncErrorsChannel), NotificationManager.IMPORTANCE_DEFAULT));

        }
        AppOnSdWarning.showWarningIfNeeded(context);

        // check if this is a valid device
        if (!DeviceMatcher.matchesDevice(context))
        {
            // A device that fails the match gets a notification and no sync; this return comes
            // before the log file is opened, so nothing needs closing.
            Logger.warn("org.dmfs.syncadapter.SyncAdapter", "invalid device");

            new BugNotification.Builder(context).setMessage("not syncing - invalid device").show();
            return;
        }

        // The alarm is rescheduled on every run that passes the device check, including runs later
        // skipped for network or push reasons.
        scheduleSyncAlarm(getContext(), account);

        SharedPreferences settings = context.getSharedPreferences(context.getApplicationContext().getPackageName()
                + "_preferences", Context.MODE_PRIVATE);
        // The stored count is reduced by one, never below 0, before being passed on: the default
        // 20 gives 19.
        Logger.setLogFileCount(context, Math.max(settings.getInt("file_log_count", 20) - 1, 0));
        try {
            // The level is kept as a string preference. The value 8 sets the file count to 0 and
            // opens no file, while any other value opens a log file for this authority; the level
            // is applied in both cases.
            int fileLogLevel = Integer.parseInt(settings.getString("file_log_level", String.valueOf(8)));
            if (fileLogLevel != 8) {
                Logger.openLogFile(context, authority);
                Logger.enableHandlers(1);
            } else {
                Logger.setLogFileCount(context, 0);
                Logger.disableHandlers(6);

            }
            Logger.setLogLevel(fileLogLevel);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // reset IsSyncable for account
            resetSyncableFlags(getContext(), account);

            // Because && binds tighter than ||, the check runs on API 19 for every device and on
            // APIs 20 to 22 only when the manufacturer matches; an empty package resource skips
            // it.
            if (Build.VERSION.SDK_INT == 19 || (Build.VERSION.SDK_INT > 19 && Build.VERSION.SDK_INT < 23) && "samsung".equalsIgnoreCase(Build.MANUFACTURER))
            {
                if (!TextUtils.isEmpty(context.getString(SyncStrings.workaroundPackage)))
                {
                    // check that the workaround app is installed
                    try {
                        // Only whether the lookup throws matters. NameNotFoundException means the
                        // workaround app isn't installed and leads to a force-enabled notification
                        // with a fixed id that names the app.
                        context.getPackageManager().getApplicationInfo(context.getString(SyncStrings.workaroundPackage), 0);
                    }
                    catch (PackageManager.NameNotFoundException e) {
                        Logger.debug("org.dmfs.syncadapter.SyncAdapter", "Workaround app not found");
                        new BugNotification.Builder(context)
                                .setTextRes(SyncStrings.workaroundMissing).setTitleRes(SyncStrings.workaroundMissing)
                                .setTitleResId(SyncStrings.workaroundMissing)
                                .setSubTextRes(SyncStrings.syncErrorText)
                                .setMessage(
                                        context.getString(SyncStrings.workaroundMissingMessage, context.getString(
                                                SyncStrings.appName), context.getString(
                                                SyncStrings.workaroundPackage), context.getString(SyncStrings.workaroundDetails)))
                                .setEnableHtml(true).setForceEnable(true).setSignature("KITKAT_BUG")
                                .setNotificationId(92732333).setHideDeviceInfo(true).setShowSendButton(false).show();
                    }
                }
            }

            // Before API 26, when another package holds the authenticator for this account type,
            // the workaround app is started. The authenticator is then polled up to 10 times at 5
            // s, so at most 50 s, and the sync goes on either way.
            if (!context.getPackageName().equals(getAuthenticatorPackage(account.type))
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                Logger.notice("org.dmfs.syncadapter.SyncAdapter", "we're not authenticator, kicking workaround app in the ***");
                // start the workaround app and wait until this package is the authenticator
                try {
                    Intent kick = new Intent("org.dmfs.jb_workaround.INIT");
                    kick.setPackage(context.getString(SyncStrings.workaroundPackage));
                    context.startService(kick);

                    for (int i = 0; !context.getPackageName().equals(getAuthenticatorPackage(account.type)) && i < 10; ++i)
                    {
                        Thread.sleep(5000);
                    }

                }
                catch (InterruptedException e) {
                    // the sync was cancelled
                    Thread.currentThread().interrupt();
                    // Returning ends the run; the finally block below still closes the log.
                    return;
                }
                catch (Exception e) {
                    // Any other failure to start the service, such as a missing package, is logged
                    // and the sync goes on.
                    Logger.warnException("org.dmfs.syncadapter.SyncAdapter", "could not init workaround app", e);
                }
            }


            String userData = accountManager.getUserData(account, "enable_push");

            // A sync runs unless a push started it while push is off. enable_push "true" allows
            // it, and with no stored value the pushEnabledDefault resource decides.
            if (!PushTrigger.isTriggeredByPush(extras) || Boolean.parseBoolean(userData) || ((userData == null) && Boolean.parseBoolean(context.getString(SyncStrings.pushEnabledDefault)))) {


                String networkFlags = accountManager.getUserData(account, "DATASERVICES");
                // Presume everything is allowed unless there's something saved
                int allowedFlags = -1;
                if (!TextUtils.isEmpty(networkFlags))
                {
                    // A stored decimal mask replaces -1, whose all-set bits let every type pass
                    // the mask tests. Example: "8" allows only Wi-Fi, since no mobile subtype maps
                    // to 8 and the highest bit is clear.
                    allowedFlags = Integer.parseInt(networkFlags);
                }
                // HONOURBACKGROUNDDATA feeds the base connectivity test and the "exceptwifi" rule
                // in isNetworkAllowed.
                String respectBackgroundSetting = accountManager.getUserData(account, "HONOURBACKGROUNDDATA");

                // connectivity is sufficient, let's sync!
                if (isNetworkAllowed(context, allowedFlags,

                        !extras.getBoolean("REQUESTAUTOSYNC", false), respectBackgroundSetting))
                {
                    Logger.debug("org.dmfs.syncadapter.SyncAdapter", "starting sync ...");

                    // The token type must contain a colon. Null becomes "password:", a bare name
                    // such as "basic" becomes "basic:", and an oauth2 type with that prefix loses
                    // a trailing colon. Each change is stored, so later runs read the normalized
                    // value.
                    String authTokenType = accountManager.getUserData(account, "authtoken_type");
                    if (authTokenType == null) {
                        authTokenType = "password:";
                        accountManager.setUserData(account, "authtoken_type", authTokenType);
                    } else if (!authTokenType.contains(":")) {
                        authTokenType = authTokenType + ":";
                        accountManager.setUserData(account, "authtoken_type", authTokenType);
                    } else if (authTokenType.startsWith("oauth2:google.com") && authTokenType.endsWith(":")) {
                        // clean up broken oauth2 auth token type
                        authTokenType = authTokenType.substring(0, authTokenType.length() - 1);
                        accountManager.setUserData(account, "authtoken_type", authTokenType);
                    }

                    SyncAuthenticator syncAuthenticator = null;

                    try
                    {
                        // create the authenticator and sync

                        SecretStore secretStore = SecretStore.forTokenType(context, authTokenType);
                        // An unknown token type makes forTokenType return null; password storage
                        // is used instead and the stored type is switched to match.
                        if (secretStore == null)
                        {
                            // fall back to password authentication
                            secretStore = SecretStore.forTokenType(context, "password:");
                            accountManager.setUserData(account, "authtoken_type", "password:");
                        }

                        syncAuthenticator = secretStore.loadSyncAuthenticator(context, account);

                        // The cast needs every authenticator from loadSyncAuthenticator to
                        // implement AuthMethodProvider; otherwise the ClassCastException ends in
                        // the generic catch at the bottom.
                        HttpClientAuthenticator clientAuthenticator = ((AuthMethodProvider) syncAuthenticator).httpAuthenticator(context);

                        // Cleared right before performSync, so a request left over from an earlier
                        // run on this adapter instance can't cause an extra pass.
                        retryRequested = false;

                        if (!performSync(account, extras, authority, provider, syncResult, clientAuthenticator))
                        {
                            // sync incomplete, sync again
                            Logger.debug("org.dmfs.syncadapter.SyncAdapter", "sync incomplete - triggering another sync");

                            // REDUCESYNCSET is halved on each incomplete run and removed once it
                            // is 2 or less. Example: 16 gives 8, 4, 2, then removal; a missing key
                            // reads as 0 and stays absent. The out-of-memory handler below grows
                            // it.
                            int old = extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET");
                            if (old > 2)
                            {

                                extras.putInt("org.dmfs.syncadapter.REDUCESYNCSET", old / 2);
                            }
                            else
                            {
                                extras.remove("org.dmfs.syncadapter.REDUCESYNCSET");
                            }
                            // moreRecordsToGet marks the run as cut short. The follow-up sync is
                            // requested with the changed extras, and the success bookkeeping below
                            // is skipped.
                            syncResult.moreRecordsToGet = true;
                            ContentResolver.requestSync(account, authority, extras);

                            return;
                        }

                        // The extra pass runs with the full set and without the upload extra. If
                        // it is also incomplete, a new sync is requested, but this run still
                        // counts as successful below.
                        if (retryRequested)
                        {
                            // immediately perform another sync
                            Logger.debug("org.dmfs.syncadapter.SyncAdapter", "immediate resync necessary");
                            extras.remove("org.dmfs.syncadapter.REDUCESYNCSET");
                            extras.remove("upload");
                            if (!performSync(account, extras, authority, provider, syncResult, clientAuthenticator))
                            {
                                syncResult.moreRecordsToGet = true;
                                ContentResolver.requestSync(account, authority, extras);

                            }
                        }

                        // Sync successful, reset the failure counters
                        if (!(extras.containsKey("org.dmfs.SYNC_PENDING_OPERATIONS") || extras.containsKey("org.dmfs.SYNC_COLLECTIONS")))
                        {
                            // Partial syncs limited to pending operations or to chosen collections
                            // don't reset the failure counters or the last-success time that
                            // notifyConnectionError reads.
                            accountManager.setUserData(account, "sync_fail_count", "0");
                            accountManager.setUserData(account, "last_successfull_sync", Long.toString(System.currentTimeMillis()));
                            accountManager.setUserData(account, "sync_bind_fail_count", "0");
                        }
                        Intent intent = new Intent("org.dmfs.android.contacts.SYNC_COMPLETE");
                        intent.putExtra("account", account);
                        intent.putExtra("authority", authority);
                        intent.setPackage(context.getPackageName());
                        // The completion broadcast is limited to this package and carries the
                        // account and authority.
                        context.sendBroadcast(intent);

                        Logger.info("org.dmfs.syncadapter.SyncAdapter", "sync complete");
                        // Counts performSync put into the stats are dropped, so the framework gets
                        // a result with zero stats.
                        syncResult.stats.clear();
                    }
                    catch (ProcessingException | AuthTokenException e) {
                        // A refreshable authenticator is refreshed and the token fetched again,
                        // with notifyAuthFailure set so AccountManager may post its own prompt. A
                        // null token throws AuthTokenException, which is caught below and ends in
                        // the notification. After a good refresh the run returns without notifying
                        // or syncing again.
                        try
                        {
                            // check if auth token is expired and needs an update
                            if (syncAuthenticator != null && syncAuthenticator.canRefresh())

                            {
                                syncAuthenticator.refresh(context, account);
                                if (accountManager.blockingGetAuthToken(account, authTokenType, true) == null)
                                {
                                    // invalid token after refresh
                                    throw new AuthTokenException("couldn't get auth token");
                                }
                                return;
                            }
                        }
                        catch (OperationCanceledException e2) {
                            Logger.error("org.dmfs.syncadapter.SyncAdapter", "authentication error " + e2.getMessage(), e2);
                        }
                        catch (AuthenticatorException e2) {
                            Logger.error("org.dmfs.syncadapter.SyncAdapter", "authentication error " + e2.getMessage(), e2);
                        }
                        catch (IOException e2) {
                            Logger.error("org.dmfs.syncadapter.SyncAdapter", "authentication error " + e2.getMessage(), e2);
                        }
                        catch (AuthTokenException e2) {
                            Logger.error("org.dmfs.syncadapter.SyncAdapter", "authentication error " + e2.getMessage(), e2);
                        }

                        // The notification opens the re-authentication activity for this account.
                        // Id 78979 is also used by the certificate notification, so one replaces
                        // the other.
                        Intent authIntent = new Intent().setComponent(
                                new ComponentName(context, "com.taltevel.smoothsetup.SmoothUpdateAuthDispatchActivity"));
                        authIntent.putExtra("account", account);

                        // Build Pending intent
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "sync_errors");

                        builder.setAutoCancel(true);
                        builder.setTicker(context.getString(SyncStrings.authenticationError));
                        builder.setContentIntent(PendingIntent.getActivity(context, 0, authIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT));
                        builder.setSmallIcon(android.R.drawable.stat_notify_error);
                        builder.setContentTitle(context.getString(SyncStrings.authenticationError));
                        builder.setContentText(context.getString(SyncStrings.syncErrorText));

                        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(78979, builder.build());
                        Logger.error("org.dmfs.syncadapter.SyncAdapter", "authentication error " + e.getMessage(), e);
                    }
                        catch (SecurityException e) {
                            // Shares sync_bind_fail_count with the InterruptedException,
                            // SyncAuthException and AuthenticatorException cases: a count below 3
                            // returns silently, otherwise id 998 is shown. After a reset to "0"
                            // the first two failures are silent and the third notifies; an unset
                            // counter jumps to 5 and notifies at once.
                            if (incrementFailCount(account, "sync_bind_fail_count") < 3)
                            {
                                return;
                            }
                            Logger.error("org.dmfs.syncadapter.SyncAdapter", " " + e.getMessage(), e);

                            // HTML rendering is switched on only when the message contains a
                            // closing tag "</".
                            BugNotification.Builder bug = new BugNotification.Builder(context, e).setNotificationId(998).setEnableHtml(
                                    e.getMessage() != null && e.getMessage().contains(
                                            "</")).setSubTextRes(SyncStrings.
                                    syncErrorText);
                            bug.show();

                        } catch (InterruptedException e) {
                            // Counted and reported like the SecurityException case.
                            if (incrementFailCount(account, "sync_bind_fail_count") < 3)
                            {
                                return;
                            }
                            Logger.error("org.dmfs.syncadapter.SyncAdapter", " " + e.getMessage(), e);

                            BugNotification.Builder bug = new BugNotification.Builder(context, e).setNotificationId(998).setEnableHtml(
                                    e.getMessage() != null && e.getMessage().contains(
                                            "</")).setSubTextRes(SyncStrings.
                                    syncErrorText);
                            bug.show();
                        }
                        catch (SyncAuthException | AuthenticatorException e) {
                            if (incrementFailCount(account, "sync_bind_fail_count") < 3)
                            {
                                return;
                            }
                            Logger.error("org.dmfs.syncadapter.SyncAdapter", " " + e.getMessage(), e);

                            BugNotification.Builder bug = new BugNotification.Builder(context, e).setNotificationId(998).setEnableHtml(
                                    e.getMessage() != null && e.getMessage().contains(
                                            "</")).setSubTextRes(SyncStrings.
                                    syncErrorText);
                            bug.show();
                        }
                        catch (ConnectTimeoutException e) {

                            // The error is shown only when the network is still allowed, so
                            // failures caused by losing the network stay silent. Either way the
                            // result reports one I/O error and a delayUntil of 600, as in the
                            // network cases below.
                            if (isNetworkAllowed(context, allowedFlags,

                                !extras.getBoolean("REQUESTAUTOSYNC", false), respectBackgroundSetting))
                            {

                                notifyConnectionError(e, account);
                            }
                            syncResult.stats.numIoExceptions = 1;
                            syncResult.delayUntil = 600;
                        }
                        catch (UnknownHostException e) {

                            if (isNetworkAllowed(context, allowedFlags,

                                !extras.getBoolean("REQUESTAUTOSYNC", false), respectBackgroundSetting))
                            {

                                notifyConnectionError(e, account);
                            }
                            syncResult.stats.numIoExceptions = 1;
                            syncResult.delayUntil = 600;
                        }
                        catch (SocketTimeoutException e) {

                            if (isNetworkAllowed(context, allowedFlags,

                                !extras.getBoolean("REQUESTAUTOSYNC", false), respectBackgroundSetting))
                            {

                                notifyConnectionError(e, account);
                            }
                            syncResult.stats.numIoExceptions = 1;
                            syncResult.delayUntil = 600;
                        }
                        catch (SocketException e) {
                            if (isNetworkAllowed(context, allowedFlags,

                                !extras.getBoolean("REQUESTAUTOSYNC", false), respectBackgroundSetting))
                            {
                                notifyConnectionError(e, account);
                            }
                            syncResult.stats.numIoExceptions = 1;
                            syncResult.delayUntil = 600;
                        }
                        catch (StatusException e) {
                            // A StatusException is handled the same way as the socket failures.
                            if (isNetworkAllowed(context, allowedFlags,

                                    !extras.getBoolean("REQUESTAUTOSYNC", false), respectBackgroundSetting))
                            {
                                notifyConnectionError(e, account);
                            }
                            syncResult.stats.numIoExceptions = 1;
                            syncResult.delayUntil = 600;
                        }
                        catch (SSLException e) {
                            // The I/O error is recorded before deciding how to report the TLS
                            // failure.
                            syncResult.stats.numIoExceptions = 1;
                            syncResult.delayUntil = 600;
                            // With the acceptCertificates resource true, the user is offered to
                            // trust the server certificate instead of seeing a connection error.
                            if (Boolean.parseBoolean(context.getString(SyncStrings.acceptCertificates)))

                            {

                                // get certificate
                                Certificate cert = null;
                                if (e instanceof CertificateValidationException)
                                {
                                    cert = ((CertificateValidationException) e).getCertificate();
                                }

                                // Walks the cause chain. At a CertificateException it looks at
                                // that exception's cause, and a CertPathValidatorException with a
                                // path supplies the path's first certificate, which replaces any
                                // certificate taken from the exception itself. The walk stops when
                                // a cause is null.
                                for (Throwable t = e; t != null; t = t.getCause())
                                {
                                    if (t instanceof CertificateException)
                                    {
                                        t = t.getCause();
                                        if (t instanceof CertPathValidatorException)
                                        {
                                            CertPath certPath = ((CertPathValidatorException) t).getCertPath();
                                            if (certPath != null)
                                            {
                                                cert = certPath.getCertificates().get(0);
                                                break;
                                            }
                                        }
                                        if (t == null)
                                        {
                                            break;
                                        }
                                    }
                                }
                                // When no certificate is found, no notification is shown.
                                if (cert != null)
                                {
                                    Intent intent = new Intent("org.dmfs.draterix.authenticator.ACCEPT_CERTIFICATE");
                                    intent.setPackage(context.getPackageName());
                                    intent.putExtra("org.dmfs.ACCOUNT", account);
                                    // The account URL is the intent data, with the account and
                                    // certificate as extras, for the certificate screen in this
                                    // package.
                                    intent.setData(Uri.parse(accountManager.getUserData(account, "URL")));
                                    intent.putExtra("org.dmfs.CERT", cert);

                                    // Build Pending intent
                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "sync_errors");

                                    builder.setAutoCancel(true);
                                    builder.setTicker(context.getString(SyncStrings.untrustedCertificate));
                                    builder.setContentIntent(PendingIntent
                                            .getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                                    builder.setSmallIcon(android.R.drawable.stat_notify_error);
                                    builder.setContentTitle(context.getString(SyncStrings.untrustedCertificate));

                                    builder.setContentText(context.getString(SyncStrings.syncErrorText));

                                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                                        .notify(78979, builder.build());
                                }
                            }
                            else
                            {
                                // Without certificate acceptance, the TLS failure is reported like
                                // any other connection error.
                                if (isNetworkAllowed(context, allowedFlags,

                                    !extras.getBoolean("REQUESTAUTOSYNC", false), respectBackgroundSetting))
                                {
                                    notifyConnectionError(e, account);
                                }
                            }
                        }
                        catch (IOException e) {
                            // Catches the remaining IOExceptions; the subclasses above match first
                            // because Java tries catch clauses in order.
                            if (isNetworkAllowed(context, allowedFlags,

                                !extras.getBoolean("REQUESTAUTOSYNC", false), respectBackgroundSetting))
                            {
                                notifyConnectionError(e, account);
                            }
                            syncResult.stats.numIoExceptions = 1;
                            syncResult.delayUntil = 600;
                        }
                        // catch out of memory errors - try to sync with smaller sync set
                        catch (OutOfMemoryError e) {
                            // Each out-of-memory failure doubles REDUCESYNCSET and requests a new
                            // sync: absent → 2 → 4 … → 64 → 128. Once the value is above 64, the
                            // error is reported instead. The incomplete-run path above halves it
                            // again.
                            if (extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") > 64)
                            {
                                new BugNotification.Builder(context, e).show();
                                Logger.critical("org.dmfs.syncadapter.SyncAdapter", " " + e.getMessage(), e);
                            }
                            else
                            {
                                Logger.warn("org.dmfs.syncadapter.SyncAdapter",
                                    "out of memory! Triggering another sync with smaller sync set");
                                if (extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") != 0)
                                {
                                    extras.putInt("org.dmfs.syncadapter.REDUCESYNCSET", extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET") * 2);
                                }
                                else
                                {
                                    extras.putInt("org.dmfs.syncadapter.REDUCESYNCSET", 2);
                                }
                                ContentResolver.requestSync(account, authority, extras);
                            }
                        }
                        catch (Exception e) {
                            // Any other exception is reported with id 999, using the same HTML
                            // rule as id 998.
                            Logger.error("org.dmfs.syncadapter.SyncAdapter", " " + e.getMessage(), e);

                            new BugNotification.Builder(context, e).setNotificationId(999).setEnableHtml(
                                    e.getMessage() != null && e.getMessage().contains(
                                            "</")).setSubTextRes(SyncStrings.syncErrorText).show();
                        }
                }
                else
                {
                    // The run is skipped without touching the stats or failure counters.
                    Logger.info("org.dmfs.syncadapter.SyncAdapter", "insufficient connectivity: not syncing " + account.name);
                }
            }
            else
            {
                Logger.info("org.dmfs.syncadapter.SyncAdapter", "push is disabled - not syncing on push trigger");
            }
        } finally {
            try
            {
                // Runs on every path after the log setup, including the early returns inside the
                // try, so the file opened above is closed.
                Logger.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
