/*
 * Fetches contact photos that are still pending for a contacts account and stores them, clipped,
 * rotated, scaled and re-encoded, in the contacts provider, then records a digest for each stored
 * photo. Callers use startPhotoSyncIfNeeded, which checks the provider for photo rows with SYNC3=1
 * and only then starts the service with the account as an intent extra. onStartCommand hands that
 * account to a new PhotoSyncThread and, on Android O and later, puts the service in the
 * foreground. The thread resolves the address-book account, reads its connection settings from the
 * AccountManager, builds a DavClient and handles the first pending row again and again until the
 * query finds none. SYNC3 is the shared pending marker: a download sets it to 1 again so the row
 * is revisited for its digest, while the digest update, a failed save and a failing row set it to
 * 0.
 */
package org.dmfs.draterix.photosync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.taltevel.smoothsetup.model.BasicAccount;

import accounts.AccountServiceException;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import addressbook.AccountAddressBookQuery;
import addressbook.AddressbookDataProvider;
import addressbook.FilteredAddressbookIterable;

import app.query.CloseableIterator;
import app.query.Row;

import auth.AuthMethod;
import auth.AuthMethodProvider;
import auth.SecretStore;

import logging.Logger;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.bugNotifications.BugNotification;

import res.R;

import util.CertificateUtils;

import photo.ImageBuffer;
import photo.PhotoCache;

import app.contacts.entity.ContactPhoto;

import app.dav2.CertificateTrustManager;
import app.dav2.DavClient;

import httpauth.HttpClientAuthenticator;

import ipc.TimedFuture;

import binding.ServiceBinder;

import iterators.ServiceIterator;

import errors.AuthFailureException;
import errors.ProcessingException;

import app.contacts.BatchOperations;

import accountinfo.AccountInfo;

import remote.AccountService;

import columns.AccountColumns;

import sync.adapter.BaseSyncAdapter;

import remote.SyncServiceException;

/**
 * A service that can sync missing contact photos.
 *
 */
public final class PhotoSyncService extends Service
{
    /**
     * Returns whether calling {@link #startPhotoSyncIfNeeded(Context, Account)} for the same account would actually sync the missing photos or not.
     *
     * @param context
     *         A {@link Context}.
     * @param account
     *         The contact {@link Account} whose photos should be synced.
     *
     * @return <code>true</code> if {@link #startPhotoSyncIfNeeded(Context, Account)} would sync the missing photos, <code>false</code> otherwise.
     */
    private static boolean hasUnsyncedPhotos(Context context, Account account)
    {
        boolean unsyncedPhotos = false;

        ContentResolver contentResolver = context.getContentResolver();
        // The selection matches the one in the sync thread's loop, so a true result means that
        // loop finds at least one pending photo row on its first query.
        Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.Data._ID },
                ContactsContract.RawContacts.ACCOUNT_NAME + "=? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND " + ContactsContract.Data.MIMETYPE + "=? AND "
                        + ContactsContract.Data.SYNC3 + "=1",
                new String[] { account.name, account.type, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }, null);
        try
        {
            // A null cursor is treated like an empty result, so the method then returns false.
            if (cursor == null || cursor.getCount() <= 0)
            {
                // no dirty contacts to sync
                unsyncedPhotos = false;
            }
            else
            {
                unsyncedPhotos = true;
            }
        }
        finally
        {
            // Closing in finally releases the cursor even if getCount throws.
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return unsyncedPhotos;
    }


    /**
     * Starts the {@link PhotoSyncService} for the given contacts {@link Account} if the account has photos to sync.
     *
     * @param context
     *         A {@link Context}.
     * @param account
     *         The contact {@link Account} whose photos should be synced.
     *
     * @return Whether the {@link PhotoSyncService} was actually started.
     */
    public static boolean startPhotoSyncIfNeeded(Context context, Account account)
    {
        // Only the local provider is queried here; no network access happens before the service
        // starts.
        if (hasUnsyncedPhotos(context, account))
        {
            Intent service = new Intent(context, PhotoSyncService.class);
            // onStartCommand reads this key back with getParcelableExtra.
            service.putExtra("account", account);
            Logger.info(TAG, "photo sync necessary, calling serivce");
            // On O and later a service started with startForegroundService must call
            // startForeground soon after; onStartCommand does that under the same version check.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                context.startService(service);
            }
            else
            {
                context.startForegroundService(service);
            }
            return true;
        }
        else
        {
            return false;
        }
    }


    /**
     * Binding is not supported: the service is driven only by start intents.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Logger.info(TAG, "photo sync service called");
        // Must run before the thread is built, because the PhotoSyncThread constructor reads
        // PhotoCache.getInstance().getMaxSize().
        PhotoCache.init(getApplicationContext());
        if (intent != null)
        {
            // The thread does all the work; onStartCommand returns at once, and each start command
            // with an intent starts a separate thread.
            new PhotoSyncThread(this, intent.getParcelableExtra("account")).start();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("photosync", "PhotoSync", NotificationManager.IMPORTANCE_MIN));
            // The channel is created with minimal importance, and creating a channel that already
            // exists has no effect; startForeground needs a nonzero id, so -3 is valid.
            startForeground(-3, new NotificationCompat.Builder(this, "photosync").u(R.drawable.v2_btnshape).z("Syncing photos").b());
        }
        // After being killed the service is not recreated; pending rows keep SYNC3=1, so a later
        // startPhotoSyncIfNeeded finds them again.
        return START_NOT_STICKY;
    }


    /**
     * Runs one complete sync pass for the account from the intent. It reads the account's
     * settings, configures a DavClient, then writes photos and digests through dataUri, and
     * finally stops the enclosing service.
     */
    private final class PhotoSyncThread extends Thread
    {
        private final Context context;
        private final Account account;
        /**
         * The photo edge is capped at 1080: a cache maximum of 2048 gives 1080, and 720 stays 720.
         */
        private final int maxPhotoSize;
        /**
         * Every write goes through this URI. CALLER_IS_SYNCADAPTER tells the contacts provider
         * that a sync adapter made the change, so the provider does not mark the contact as dirty.
         * Reads use the plain Data URI.
         */
        private final Uri dataUri;


        public PhotoSyncThread(Context context, Account account)
        {
            this.context = context;
            this.account = account;
            maxPhotoSize = Math.min(PhotoCache.getInstance().getMaxSize(), 1080);
            dataUri = ContactsContract.Data.CONTENT_URI.buildUpon()
                    .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                    .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                    .build();
        }


        /**
         * Maps the given account to its single address-book account. No match and more than one
         * match both throw IllegalArgumentException. run calls this before its row loop, so such
         * an exception reaches run's Throwable handler.
         */
        private Account findAddressBookAccount(Context context, Account draterixAccount) throws IOException
        {
            Row<?> addressbookListData;
            // try-with-resources closes the iterator on every exit, including the throws below.
            try (CloseableIterator<? extends Row<?>> data = new FilteredAddressbookIterable<>(new AccountAddressBookQuery(draterixAccount),
                    new AddressbookDataProvider(context, new AccountColumns(ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE))).iterator())
            {
                if (data.hasNext())
                {
                    addressbookListData = data.next();
                    Account accountInfo = new Account(addressbookListData.values()
                            .read(ContactsContract.RawContacts.ACCOUNT_NAME, PhotoSyncService.PhotoSyncThread::asAccountName).value(), addressbookListData.values()
                            .read(ContactsContract.RawContacts.ACCOUNT_TYPE, PhotoSyncService.PhotoSyncThread::asAccountType).value());
                    // Duplicates are detected only after the first row has been read, by checking
                    // whether a second row exists.
                    if (data.hasNext())
                    {
                        throw new IllegalArgumentException("Multiple addressbooks for account " + draterixAccount);
                    }
                    return accountInfo;
                }
                else
                {
                    throw new IllegalArgumentException("No addressbook for account " + draterixAccount);
                }
            }
        }


        /**
         * Identity converter handed to Row.values().read; the column string is returned unchanged.
         */
        private static String asAccountName(String ao)
        {
            return ao;
        }


        private static String asAccountType(String ao)
        {
            return ao;
        }


        /**
         * Prefers a digest that PhotoCache already holds for this dataVersion. Otherwise it
         * hex-encodes an MD5 of the photo bytes. It stores the digest in SYNC1 and sets SYNC3 to
         * 0, which ends the row's pending state. The method always returns an operation, never
         * null.
         */
        private ContentProviderOperation buildDigestUpdate(long rowId, long dataVersion, byte[] data)
        {
            String digest = PhotoCache.getInstance().digestOf("MD5", dataVersion);
            if (digest == null)
            {
                // we have to create the digest first
                digest = CertificateUtils.hex("", CertificateUtils.digest("MD5", data));
            }
            ContentProviderOperation.Builder cpo = ContentProviderOperation.newUpdate(dataUri);
            // rowId is a long, so the concatenated selection is always a plain number.
            cpo.withSelection(ContactsContract.Data._ID + "=" + rowId, null);
            cpo.withValue(ContactsContract.Data.SYNC1, digest);
            // Once SYNC3 is 0, the row no longer matches the loop's pending-row query.
            cpo.withValue(ContactsContract.Data.SYNC3, 0);
            Logger.info(TAG, "updating digest for " + rowId + ": " + digest);
            return cpo.build();
        }


        /**
         * Returns null when the URL is null, does not start with "http", or the download yields
         * null. Otherwise it returns an update that writes the processed photo, clears the digest
         * and leaves SYNC3 at 1.
         */
        private ContentProviderOperation buildPhotoUpdate(DavClient dav, long rowId, String photoUrl, String clipRect) throws IOException, AuthFailureException, ProcessingException
        {
            ContentProviderOperation contentProviderOperation = null;
            if (photoUrl != null && photoUrl.startsWith("http"))
            {
                // Removes backslashes from a URL escaped like "https\:", turning that prefix into
                // "https:".
                if (photoUrl.startsWith("http\\:") || photoUrl.startsWith("https\\:"))
                {
                    Logger.warn(TAG, "improperly quoted url found " + photoUrl);
                    photoUrl = CertificateUtils.removeAll(photoUrl, "\\");
                }
                Logger.info(TAG, "downloading photo from " + photoUrl);
                // An IOException here is not caught by run's per-row handler, so a failed download
                // ends the whole sync pass.
                byte[] photoData = dav.download(photoUrl);
                if (photoData != null)
                {
                    ImageBuffer buffer = new ImageBuffer(photoData);

                    // clip the photo
                    ContactPhoto.applyClipRect(buffer, clipRect);

                    // Rotation comes after clipping, so the clip rectangle is applied in the
                    // image's stored orientation. The quality choice below uses the size after
                    // resizing: 1080x720 gives 75, and 256x200 gives 97.
                    buffer.rotateByExif();

                    // scale down
                    buffer.resize(maxPhotoSize, maxPhotoSize);

                    // smaller images get a higher quality
                    photoData = buffer.toBytes(Math.max(buffer.width, buffer.height) <= 256 ? 97 : 75);

                    ContentProviderOperation.Builder cpo = ContentProviderOperation.newUpdate(dataUri);
                    cpo.withSelection(ContactsContract.Data._ID + "=" + rowId, null);
                    // For photo rows DATA15 is the provider's photo blob column.
                    cpo.withValue(ContactsContract.Data.DATA15, photoData);
                    // SYNC3 stays 1 and SYNC1 is set to empty, so run's follow-up query finds the
                    // row with an empty digest and builds the digest from the photo as stored.
                    cpo.withValue(ContactsContract.Data.SYNC3, 1);
                    cpo.withValue(ContactsContract.Data.SYNC1, "");
                    contentProviderOperation = cpo.build();
                    Logger.info(TAG, "image length: " + photoData.length);
                }
            }
            return contentProviderOperation;
        }


        public model.AccountInfo findEntry(Account account, String type) throws RemoteException, AccountServiceException, InterruptedException, TimeoutException, SyncServiceException
        {
            // Binds to this app's own account service, chosen by action and restricted to this
            // package.
            TimedFuture<AccountService> future = new ServiceBinder<>(PhotoSyncService.PhotoSyncThread.this.context, new Intent("com.taltevel.action.ACCOUNT_SERVICE").setPackage(context.getPackageName()), AccountService.Stub::asInterface);

            try
            {
                // Waits at most 10000 ms. A TimeoutException or InterruptedException is thrown out
                // of findEntry and ends up in run's Throwable handler.
                AccountService service = future.awaitResult(10000L);

                BasicAccount basicAccount = service.account(account);

                // Picks the first server entry whose name equals the type argument.
                return new ServiceIterator<>(basicAccount.provider().servers(), entry -> matchesName(type, entry)).next();
            }
            catch (SyncServiceException | RemoteException e)
            {
                // no provider data for the account (one made by a setup screen): its own settings tell its services
                return BaseSyncAdapter.accountDataService(AccountManager.get(context), account, type);
            }
            finally
            {
                // The binding is released on every exit, including the fallback path and any
                // thrown exception.
                future.release();
            }
        }


        /**
         * s must not be null, because equals is called on it; the only shown caller passes
         * "draterix".
         */
        private static boolean matchesName(String s, AccountInfo value)
        {
            return s.equals(value.name());
        }


        @Override
        public void run()
        {
            // Reads the package's default shared-preferences file, which is named after the
            // package with "_preferences" appended.
            SharedPreferences sharedPref = this.context.getSharedPreferences(this.context.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
            // Keeps one file fewer than configured: the default 20 gives 19, while 0 or 1 gives 0.
            Logger.setLogFileCount(this.context, Math.max(sharedPref.getInt("file_log_count", 20) - 1, 0));

            try
            {
                // Level 8 is the default. Any other level turns on the "photosync" file log and is
                // also used as the log level.
                int logLevel = Integer.parseInt(sharedPref.getString("file_log_level", String.valueOf(8)));
                if (logLevel != 8)
                {
                    Logger.enableFileLog(this.context, "photosync");
                    Logger.setFlags(1);
                }
                else
                {
                    // With level 8, no log files are kept.
                    Logger.setLogFileCount(this.context, 0);
                }
                Logger.setLogLevel(logLevel);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // From here on, the local account, meaning the address-book account, supplies the
            // AccountManager data and the server settings. The field PhotoSyncThread.this.account
            // selects which contact rows are synced.
            try
            {
                // Retrieve account data
                final Account account = findAddressBookAccount(context, PhotoSyncService.PhotoSyncThread.this.account);

                // find hostname verification flag
                boolean noHostnameVerification = false;
                AccountManager am = AccountManager.get(context);
                String iSTheNoHostnameVerificationFlag = am.getUserData(account, "no_hostname_verification");
                // Only a value that Boolean.parseBoolean reads as true turns hostname verification
                // off; a missing value leaves it on.
                if (iSTheNoHostnameVerificationFlag != null && Boolean.parseBoolean(iSTheNoHostnameVerificationFlag))
                {
                    noHostnameVerification = true;
                }

                // retrieve our internal data service
                String dataServices = am.getUserData(account, "DATASERVICES");
                // Stays -1 when DATASERVICES is missing or empty. A non-numeric value throws
                // NumberFormatException, which reaches the Throwable handler.
                int services = -1;
                if (!TextUtils.isEmpty(dataServices))
                {
                    services = Integer.parseInt(dataServices);
                }

                // retrieve our preemptive Auth info
                boolean preemptiveAuth = Boolean.parseBoolean(am.getUserData(account, "PREEMPTIVEAUTH"));

                // check background sync
                String onlyBGDataFlag = am.getUserData(account, "HONOURBACKGROUNDDATA");
                // Returning here still runs the finally block below, which closes the logger and
                // stops the service; the rows stay pending.
                if (!BaseSyncAdapter.isNetworkAllowed(context, services, false, onlyBGDataFlag))
                {
                    Logger.warn(TAG, "insufficient connectivity: not syncing photos of " + PhotoSyncService.PhotoSyncThread.this.account.name);
                    return;
                }

                // find out about addressbooks
                String authtokenType = am.getUserData(account, "authtoken_type");
                if (authtokenType == null)
                {
                    // Accounts without an authtoken_type fall back to the "password:" token type.
                    authtokenType = "password:";
                }
                final AuthMethod auth = SecretStore.forTokenType(PhotoSyncService.PhotoSyncThread.this.context, authtokenType).loadSyncAuthenticator(PhotoSyncService.PhotoSyncThread.this.context, account);

                DavClient dav = new DavClient(findEntry(account, "draterix").getUri().toString());
                // The cast requires the loaded AuthMethod to be an AuthMethodProvider; a
                // ClassCastException would reach the Throwable handler.
                HttpClientAuthenticator hostAuth = ((AuthMethodProvider) auth).httpAuthenticator(PhotoSyncService.PhotoSyncThread.this.context);

                if (noHostnameVerification)
                {
                    dav.setHostnameVerifier(new AllowAllHostnameVerifier());
                }

                dav.setKeyStore(new CertificateTrustManager(PhotoSyncService.PhotoSyncThread.this.context).keyStore);
                dav.setParanoidTls(Boolean.parseBoolean(am.getUserData(account, "paranoid_tls")));

                // Hostname verification, the key store and the TLS mode are all set before
                // configureClient applies the authenticator.
                dav.configureClient(hostAuth);

                // certificates
                String base64Cert = am.getUserData(account, "CERT");
                if (base64Cert != null)
                {
                    // A Base64 certificate stored for the account is added to the client as a
                    // server certificate.
                    dav.addServerCertificate(CertificateUtils.decodeCertificate(base64Cert));
                }

                BatchOperations operations = new BatchOperations(PhotoSyncService.PhotoSyncThread.this.context.getContentResolver(), ContactsContract.AUTHORITY);
                // once set, every following row is queried again after the update
                boolean needsUpdate = false;
                // The loop ends only through the break below, when no pending row is left, or
                // through an exception escaping to the outer handlers. Each pass must therefore
                // set SYNC3 to 0 on its row, or the same row comes back first.
                while (true)
                {
                    // Column indexes used below: 0 is _ID, 1 is SYNC2 (photo URL), 2 is SYNC4
                    // (clip rect), 3 is SYNC1 (digest), 4 is DATA14 and 5 is DATA15 (photo bytes).
                    // Without a sort order, the provider decides which pending row comes first.
                    Cursor cursor = this.context.getContentResolver()
                            .query(ContactsContract.Data.CONTENT_URI,
                                    new String[] { ContactsContract.Data._ID, ContactsContract.Data.SYNC2, ContactsContract.Data.SYNC4, ContactsContract.Data.SYNC1, ContactsContract.Data.DATA14, ContactsContract.Data.DATA15 },
                                    ContactsContract.RawContacts.ACCOUNT_NAME + "=? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND " + ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.SYNC3 + "=1",
                                    new String[] { PhotoSyncService.PhotoSyncThread.this.account.name, PhotoSyncService.PhotoSyncThread.this.account.type, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE },
                                    null);
                    // Stays -1 until a row has been read, so the catch block can tell whether
                    // there is a row to mark as skipped.
                    long rowId = -1;
                    try
                    {
                        if (cursor == null || !cursor.moveToFirst())
                        {
                            break;
                        }
                        rowId = cursor.getLong(0);

                        ContentProviderOperation contentProviderOperation = null;

                        // A row without an http URL but with an empty digest only needs its
                        // digest. A row without an http URL whose digest is already set gets no
                        // operation.
                        String photoUrl = cursor.getString(1);
                        if (photoUrl != null && photoUrl.startsWith("http"))
                        {
                            // remote photo
                            contentProviderOperation = buildPhotoUpdate(dav, cursor.getLong(0), photoUrl, cursor.getString(2));
                            // needsUpdate is set only after a photo was actually downloaded.
                            if (contentProviderOperation != null)
                            {
                                needsUpdate = true;
                            }
                        }
                        else if (TextUtils.isEmpty(cursor.getString(3)))
                        {
                            // local stored photo
                            contentProviderOperation = buildDigestUpdate(cursor.getLong(0), cursor.getLong(4), cursor.getBlob(5));
                        }
                        if (contentProviderOperation != null)
                        {
                            operations.add(contentProviderOperation);
                        }
                        // If the batch fails, the row's SYNC3 is set to 0 so the loop moves on
                        // instead of fetching the same row again.
                        if (!operations.apply())
                        {
                            // save can always fail
                            ContentProviderOperation.Builder cpo = ContentProviderOperation.newUpdate(dataUri);
                            cpo.withSelection(ContactsContract.Data._ID + "=" + cursor.getLong(0), null);
                            cpo.withValue(ContactsContract.Data.SYNC3, 0);
                            operations.add(cpo.build());
                            operations.apply();
                        }

                        // Re-reads the row by _ID, but only while it still has SYNC3=1. A row that
                        // just received a downloaded photo has an empty SYNC1, so its digest is
                        // built from DATA14 and DATA15 as they are now stored. A row already
                        // cleared returns nothing.
                        if (needsUpdate)
                        {
                            cursor.close();
                            // query the row again to update its digest
                            cursor = this.context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {
                                            ContactsContract.Data._ID, ContactsContract.Data.SYNC2, ContactsContract.Data.SYNC4, ContactsContract.Data.SYNC1, ContactsContract.Data.DATA14,
                                            ContactsContract.Data.DATA15
                                    },
                                    ContactsContract.Data._ID + "=" + rowId + " AND " + ContactsContract.Data.SYNC3 + "=1", null, null);
                            // The new cursor replaces the old one, and the finally block closes
                            // whichever cursor is current.
                            if (cursor != null && cursor.moveToFirst())
                            {
                                if (TextUtils.isEmpty(cursor.getString(3)))
                                {
                                    contentProviderOperation = buildDigestUpdate(cursor.getLong(0), cursor.getLong(4), cursor.getBlob(5));
                                    if (contentProviderOperation != null)
                                    {
                                        operations.add(contentProviderOperation);
                                    }
                                }
                            }
                            // The result is not checked. If the digest write fails, the row keeps
                            // SYNC3=1 and its http URL, so the next pass downloads it again.
                            operations.apply();
                        }
                    }
                    catch (IllegalStateException | IllegalArgumentException e)
                    {
                        // Covers IllegalStateException and IllegalArgumentException raised while
                        // handling a single row, so the remaining rows can still be synced.
                        Logger.error(TAG, "Unable to update image", e);
                        // continue, this might only affect this contact
                        if (rowId >= 0)
                        {
                            ContentProviderOperation.Builder cpo = ContentProviderOperation.newUpdate(dataUri);
                            cpo.withSelection(ContactsContract.Data._ID + "=" + rowId, null);
                            // Setting SYNC3 to 0 skips the failing row, so the next query returns
                            // a different row.
                            cpo.withValue(ContactsContract.Data.SYNC3, 0);
                            operations.add(cpo.build());
                            operations.apply();
                        }
                    }
                    finally
                    {
                        if (cursor != null)
                        {
                            cursor.close();
                        }
                    }
                }
            }
            catch (AuthenticatorException | ProcessingException | AuthFailureException | IOException e)
            {
                // These failures end the whole pass, and the rows that were not handled keep
                // SYNC3=1 for a later start.
                Logger.error(TAG, "Unable to update image", e);
            }
            catch (Throwable t)
            {
                // HTML rendering is turned on only when the message contains "</".
                new BugNotification.Builder(this.context, t).setEnableHtml(t.getMessage() != null && t.getMessage().contains("</")).show();

                Logger.fatal(TAG, " " + t.getMessage(), t);
            }
            finally
            {
                // Runs on every exit from run, including the early return for insufficient
                // connectivity.
                try
                {
                    Logger.close();
                    // The thread is an inner class, so these calls act on the enclosing
                    // PhotoSyncService: the foreground notification is removed and the service
                    // stops.
                    stopForeground(true);
                    stopSelf();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Log tag.
     */
    private static final String TAG = "org.dmfs.draterix.photosync.PhotoSyncService";
}
