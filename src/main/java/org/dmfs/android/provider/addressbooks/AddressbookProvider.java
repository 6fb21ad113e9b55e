package org.dmfs.android.provider.addressbooks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import common.AccountValuesSource;
import xml.CodecRegistry;
import xmlread.ObjectReadException;
import xmlread.ObjectReader;
import xmlread.ReaderState;
import xmlwrite.ObjectWriteException;
import xmlwrite.ObjectWriter;
import xmlwrite.WriterContext;

/**
 * A content provider that stores the address books of accounts and keeps them in sync with the configured accounts. The address books are persisted in an
 * XML file.
 * 
 * The provider needs the meta fields org.dmfs.addressbook.META_MASTER_ACCOUNT_TYPE and org.dmfs.addressbook.META_ADDRESSBOOK_ACCOUNT_TYPE in the
 * AndroidManifest.
 */
public abstract class AddressbookProvider extends ContentProvider implements OnAccountsUpdateListener, AccountValuesSource
{
    /**
     * Code 1 matches the addressbook list and code 2 a single addressbook. The paths are added in
     * onCreate, once the authority is known.
     */
    private UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    // managed state
    private androidx.collection.SparseArrayCompat<AddressBook> addressbooks;
    /**
     * Posts saves and delivers account updates on a background thread.
     */
    private Handler handler;

    // utilities and values retrieved from AndroidManifest.xml
    private String authority;
    private String masterAccountType;
    private String addressbookAccountType;
    private AccountManager accountManager;

    private static final ReaderState xmlHelper = new ReaderState();

    /**
     * Non-null only after the legacy import found orphaned accounts. insert removes each name from
     * it as it is matched.
     */
    private Set<String> pendingAccountNames = null;

    /**
     * Columns returned when a query passes no projection.
     */
    private static final String[] defaultProjection = { "_id", "account_name", "account_type", "name", "_account_name", "_account_type", "source", "sync0",
            "sync1", "sync2", "sync3", "sync4", "sync5", "sync6", "sync7", "sync_version", "is_primary", "synced", "visible" };

    /**
     * Filled on the first successful lookup and reused for the rest of the process. The
     * synchronized getAuthority guards it.
     */
    private static String cachedAuthority = null;


    /**
     * Returns the authority of the first provider in this package whose class is an
     * AddressbookProvider. Throws a RuntimeException if there is none.
     */
    public static synchronized String getAuthority(Context context)
    {
        if (cachedAuthority != null)
        {
            return cachedAuthority;
        }

        // walk through all providers in this application and find the one that extends AddressbookProvider.
        // This is slow but only run it once and cache the result. We don't make any assumption about the authority
        // name but let the system find out.

        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        try
        {
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // well, we're in the package itself, if this happens, the universe has disappeared anyway.
            throw new RuntimeException("Could not find AddressbookProvider!", e);
        }

        for (ProviderInfo pii : pi.providers)
        {
            Class<?> clazz;
            try
            {
                // A provider class that cannot be loaded is skipped rather than ending the search.
                clazz = Class.forName(pii.name);
            }
            catch (ClassNotFoundException e)
            {
                // silently continue, maybe other providers found.
                continue;
            }
            // isAssignableFrom is needed because the declared provider is a concrete subclass of
            // this abstract class.
            if (AddressbookProvider.class.isAssignableFrom(clazz))
            {
                // found our AddressbookProvider.
                cachedAuthority = pii.authority;
                return cachedAuthority;
            }
        }

        // AddressbookProvider isn't declared in this package.
        throw new RuntimeException("Could not find AddressbookProvider! Make sure you added it to your AndroidManifest.xml.");
    }


    @SuppressLint("NewApi")
    private static ProviderInfo getProviderInfo(Context context, Class<? extends AddressbookProvider> clazz, PackageManager pm)
    {
        try
        {
            // GET_META_DATA is required for pi.metaData to hold the account types that onCreate
            // reads.
            return pm.getProviderInfo(new ComponentName(context, clazz), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // well, we're in the package itself, if this happens, the universe has disappeared anyway.
            throw new RuntimeException("Could not find AddressbookProvider!", e);
        }
    }


    /**
     * This method loads all addressbooks from the addressbookAccountType accounts, imports the addressbooks into {@link AddressbookProvider}, removes the
     * obsolete accounts and imports the master accounts with sync enabled as new addressbooks. It must only be called if there are no addressbooks been
     * loaded from {@link AddressbookProvider}.
     * 
     * @param context
     *            The current {@link Context}.
     * @param masterAccountType
     *            The account type of the master accounts.
     * @param authority
     *            {@link AddressbookProvider}'s authority.
     * @param addressbookAccountType
     *            The account type of accounts that should be imported into the {@link AddressbookProvider}.
     * @param cursorGetter
     *            The {@link AccountValuesSource} to create the new addressbooks of the master accounts with.
     * @deprecated Legacy method to import old addressbook accounts.
     */
    @Deprecated
    private androidx.collection.SparseArrayCompat<AddressBook> loadAddressbooks(Context context, String masterAccountType, String authority,
            String addressbookAccountType, AccountValuesSource cursorGetter)
    {
        AccountManager accountsManager = AccountManager.get(context);
        ContentResolver resolver = context.getContentResolver();

        Account[] addressbookAccounts = accountsManager.getAccountsByType(addressbookAccountType);
        Account[] masterAccounts = accountsManager.getAccountsByType(masterAccountType);
        androidx.collection.SparseArrayCompat<AddressBook> newAddressbooks = new androidx.collection.SparseArrayCompat<AddressBook>(16);

        Set<Account> brokenAccounts = new HashSet<Account>(6);

        try
        {
            for (Account account : addressbookAccounts)
            {
                try
                {
                    // Step 1: import the legacy addressbook of each addressbook account.
                    AddressBookEditor addressbookContractProject = new AddressBookEditor(resolver, account);
                    addressbookContractProject.save();

                    // No id means the account has the addressbook type but no legacy addressbook
                    // data.
                    if (addressbookContractProject.getString("_id") == null)
                    {
                        // this is an account that has the right account type but doesn't look like an legacy addressbook
                        // so we presume it's an orphaned account and delete it.
                        accountsManager.removeAccount(account, null, null);
                        brokenAccounts.add(account);
                    }
                    else
                    {
                        ContentValues values = new ContentValues(addressbookContractProject.getValues());
                        // Imported legacy addressbooks are always made visible.
                        values.put("visible", 1);

                        // this account has the right account type and looks like an legacy addressbook account
                        AddressBook addressbook = AddressBook.fromValues(account, values);
                        addressbookContractProject.putString("_id", null); // make sure just AddressbookContractProject knows about this
                                                                           // addressbook
                        addressbookContractProject.discard();
                        newAddressbooks.j(addressbook.addressBookId, addressbook);
                    }
                }
                catch (Exception e)
                {
                    brokenAccounts.add(account);
                }
            }

            // Step 2: every master account with sync enabled gets a new addressbook.
            for (Account masterAccount : masterAccounts)
            {
                if (AddressBook.isSyncEnabled(accountsManager, masterAccount))
                {
                    // An empty list starts at id 0. Otherwise the id is one past the value i gives
                    // for the last position.
                    int addressBookId = newAddressbooks.size() > 0 ? newAddressbooks.i(newAddressbooks.size() - 1) + 1 : 0;
                    AddressBook addressBook = AddressBook.fromLegacy(context, masterAccount, authority, addressBookId, cursorGetter);
                    newAddressbooks.j(addressBook.addressBookId, addressBook);
                }
            }
        }
        catch (Exception e)
        {
        }

        // remember the names of the broken accounts and request a sync of all master accounts
        if (brokenAccounts.size() > 0)
        {
            // improve the behaviour when an addressbook provider is re-installed. If we detect this case we remember all account names that should be
            // visible. Subsequent insert calls will then make these accounts visible.

            pendingAccountNames = new HashSet<String>(6);

            // insert later matches these names against "<name> (<account name>)" strings.
            for (Account brokenAccount : brokenAccounts)
            {
                pendingAccountNames.add(brokenAccount.name);
            }

            // request sync for all master accounts
            for (Account masterAccount : masterAccounts)
            {
                // create a sync bundle for syncing collections
                Bundle syncBundle = new Bundle();
                syncBundle.putBoolean("org.dmfs.SYNC_COLLECTIONS", true);
                // A manual sync runs regardless of the user's automatic sync setting. The
                // collections flag is passed on to the sync adapter.
                syncBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

                ContentResolver.requestSync(masterAccount, authority, syncBundle);
            }
        }

        // Holds whatever was added before any exception, so the list may be partial.
        return newAddressbooks;
    }


    @Override
    public ContentValues accountValues(Context context, Account account)
    {
        return null;
    }


    /**
     * Returns account name and account type parameters from the query to construct the account.
     * 
     * @param uri
     *            {@link Uri} to get the account from.
     * @return {@link Account} or <code>null</code> if either <code>account_name</code> or <code>account_type</code> have not been given or are empty.
     */
    protected Account getAccountFromUri(Uri uri)
    {
        String name = uri.getQueryParameter("account_name");
        String type = uri.getQueryParameter("account_type");
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(type))
        {
            return null;
        }
        return new Account(name, type);
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        int match = uriMatcher.match(uri);
        // Only single addressbook URIs, match code 2, can be deleted.
        if (match != 2)
        {
            throw new UnsupportedOperationException("no deletes allowed on " + uri.toString());
        }

        // get the account name and type
        Account account = getAccountFromUri(uri);
        if (account == null)
        {
            throw new IllegalArgumentException("Account must be given in uri");
        }

        int id = (int) ContentUris.parseId(uri);
        boolean updated = false;

        // The lookup, account check and removal happen under the provider lock, which query,
        // update and the save runnable also hold.
        synchronized (this)
        {
            AddressBook oldAddressbook = addressbooks.f(id);
            // An unknown id and an addressbook of another account are treated alike: nothing is
            // removed and 0 is returned.
            if (oldAddressbook != null && oldAddressbook.localAccount.equals(account))
            {
                oldAddressbook.remove(getContext());
                addressbooks.k((int) id);
                updated = true;
            }
        }

        // Notification and saving happen outside the lock. The save only posts work to the
        // background handler.
        if (updated)
        {
            // notify all observers
            getContext().getContentResolver().notifyChange(uri, null, false);

            scheduleSave();
        }

        return updated ? 1 : 0;
    }


    @Override
    public String getType(Uri uri)
    {
        switch (uriMatcher.match(uri))
        {
            case 1:
                return "vnd.android.cursor.dir/vnd.org.dmfs.android.provider.addressbooks.addressbooks";

            case 2:
                return "vnd.android.cursor.item/vnd.org.dmfs.android.provider.addressbooks.addressbooks";
        }
        return null;
    }


    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // only inserts to the addressbooks uri are allowed
        int match = uriMatcher.match(uri);
        if (match != 1)
        {
            throw new UnsupportedOperationException("no inserts allowed on " + uri.toString());
        }

        // Ids are assigned by the provider itself.
        if (values.containsKey("_id"))
        {
            throw new IllegalArgumentException("_ID is set automatically");
        }

        // get the account name and type
        Account account = getAccountFromUri(uri);
        if (account == null)
        {
            throw new IllegalArgumentException("Account must be given in uri");
        }

        // A name is required. It is also the first part of the string matched against pending
        // account names.
        if (values.getAsString("name") == null)
        {
            throw new IllegalArgumentException("Addressbook name must not be null");
        }

        int id = -1;

        synchronized (this)
        {
            // Only after a legacy import found broken accounts. The addressbook is marked synced
            // and visible when it is the first one, or when "<name> (<account name>)" is a
            // remembered name. For example, a name "Work" for account "user" matches "Work
            // (user)". Each remembered name matches only once, because remove takes it out of the
            // set.
            if (pendingAccountNames != null)
            {
                if (addressbooks.size() == 0 || pendingAccountNames.remove(values.getAsString("name") + " (" + account.name + ")"))
                {
                    // set synced = 1 and visible = 1 before inserting
                    values.put("synced", 1);
                    values.put("visible", 1);
                }
            }

            // Same rule as the legacy import: id 0 for an empty list, otherwise one past the value
            // i gives for the last position.
            id = addressbooks.size() == 0 ? 0 : addressbooks.i(addressbooks.size() - 1) + 1;
            AddressBook addressbook = AddressBook.create(getContext(), account, addressbookAccountType, id, values);
            addressbooks.j(id, addressbook);
        }

        if (id >= 0)
        {
            // notify all observers
            getContext().getContentResolver().notifyChange(uri, null, false);

            scheduleSave();

            // return the URI of the newly created item
            return ContentUris.withAppendedId(uri, id);
        }

        return null;
    }


    @Override
    public void onAccountsUpdated(Account[] accounts)
    {
        synchronized (this)
        {
            // An empty list means nothing was read from the file, so the legacy accounts are
            // imported. Otherwise addressbooks whose accounts are gone are dropped.
            if (addressbooks.size() == 0)
            {
                addressbooks = loadAddressbooks(getContext(), masterAccountType, authority, addressbookAccountType, this);
            }
            else
            {
                cleanupAccounts(accountManager, addressbooks);
            }
        }
        // Saves and notifies on every account change, even when nothing changed.
        scheduleSave();

        // notify all observers
        getContext().getContentResolver().notifyChange(AddressBookUris.AddressBooksUri.addressbooksUri(authority), null, false);
    }


    @Override
    public boolean onCreate()
    {

        Context ctx = getContext();
        PackageManager pm = ctx.getPackageManager();
        // getClass() gives the concrete subclass, which is the component declared in the manifest.
        ProviderInfo pi = getProviderInfo(ctx, getClass(), pm);

        authority = pi.authority;

        Bundle metaData = pi.metaData;
        // Both account types must be given as meta-data. Without them the provider fails to start.
        if (metaData == null)
        {
            throw new RuntimeException("No meta data given in AndroidManifest");
        }

        masterAccountType = metaData.getString("org.dmfs.addressbook.META_MASTER_ACCOUNT_TYPE");
        if (TextUtils.isEmpty(masterAccountType))
        {
            throw new RuntimeException(
                    "No master account type given in AndroidManifest. Make sure you've added the meta field org.dmfs.addressbook.META_MASTER_ACCOUNT_TYPE to your provider.");
        }

        addressbookAccountType = metaData.getString("org.dmfs.addressbook.META_ADDRESSBOOK_ACCOUNT_TYPE");
        if (TextUtils.isEmpty(addressbookAccountType))
        {
            throw new RuntimeException(
                    "No addressbook account type given in AndroidManifest. Make sure you've added the meta field org.dmfs.addressbook.META_ADDRESSBOOK_ACCOUNT_TYPE to your provider.");
        }

        // Account Manager for future reference
        accountManager = AccountManager.get(ctx);

        // 1: all addressbooks, 2: a single addressbook
        uriMatcher.addURI(authority, "addressbooks", 1);
        uriMatcher.addURI(authority, "addressbooks/#", 2);

        // A missing, unreadable or unparsable file yields an empty list.
        addressbooks = readAddressbooks(ctx);

        // background thread for saving and account updates
        HandlerThread handlerThread = new HandlerThread("addressbook-provider-background-thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        // With true, the listener is called at once with the current accounts. Cleanup or the
        // legacy import therefore runs at startup on the handler thread.
        accountManager.addOnAccountsUpdatedListener(this, handler, true);

        return true;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        if (projection == null)
        {
            projection = defaultProjection;
        }

        MatrixCursor cursor;

        int match = uriMatcher.match(uri);
        switch (match)
        {
            case 1:
            {
                // return a cursor to all addressbooks
                Account account = getAccountFromUri(uri);
                cursor = new MatrixCursor(projection);
                synchronized (this)
                {
                    int count = addressbooks.size();
                    for (int i = 0; i < count; ++i)
                    {
                        AddressBook addressBook = addressbooks.m(i);
                        if (account == null || addressBook.localAccount.equals(account))
                        {
                            addressBook.fillRow(projection, cursor.newRow());
                        }
                    }
                }
                break;
            }
            case 2:
            {
                // return a single addressbook
                Account account = getAccountFromUri(uri);
                int id = (int) ContentUris.parseId(uri);
                synchronized (this)
                {
                    AddressBook addressbook = addressbooks.f(id);
                    cursor = new MatrixCursor(projection);
                    if (addressbook != null && (account == null || addressbook.localAccount.equals(account)))
                    {
                        addressbook.fillRow(projection, cursor.newRow());
                    }
                }
                break;
            }
            default:
                throw new UnsupportedOperationException("unsupported uri " + uri.toString());
        }

        // Lets the notifyChange calls in insert, update and delete refresh open cursors.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        if (uriMatcher.match(uri) != 2)
        {
            throw new UnsupportedOperationException("no updates allowed on " + uri.toString());
        }

        // These columns identify the addressbook or its accounts and cannot be changed through
        // update.
        if (values.containsKey("_id"))
        {
            throw new IllegalArgumentException("_ID can not be changed");
        }
        if (values.containsKey("account_name"))
        {
            throw new IllegalArgumentException("ACCOUNT_NAME can not be changed");
        }
        if (values.containsKey("account_type"))
        {
            throw new IllegalArgumentException("ACCOUNT_TYPE can not be changed");
        }
        if (values.containsKey("_account_name"))
        {
            throw new IllegalArgumentException("_ACCOUNT_NAME can not be changed");
        }
        if (values.containsKey("_account_type"))
        {
            throw new IllegalArgumentException("_ACCOUNT_TYPE can not be changed");
        }
        if (values.containsKey("is_primary"))
        {
            throw new IllegalArgumentException("IS_PRIMARY can not be changed");
        }

        // get the account name and type
        Account account = getAccountFromUri(uri);
        if (account == null)
        {
            throw new IllegalArgumentException("Account must be given in uri");
        }

        int id = (int) ContentUris.parseId(uri);
        boolean updated = false;

        synchronized (this)
        {
            AddressBook addressbook = addressbooks.f(id);
            if (addressbook != null && addressbook.localAccount.equals(account))
            {
                addressbook.update(getContext(), values);
                updated = true;
            }
        }

        if (updated)
        {
            // notify all observers
            getContext().getContentResolver().notifyChange(uri, null, false);

            scheduleSave();
        }

        return updated ? 1 : 0;
    }


    /**
     * Each change posts a write. Every write stores the list as it is when the write runs.
     */
    private void scheduleSave()
    {
        handler.post(saveRunnable);
    }

    private final Runnable saveRunnable = new Runnable()
    {
        public void run()
        {
            // Holds the provider lock so the list cannot change while it is being written.
            synchronized (AddressbookProvider.this)
            {
                writeAddressbooks(getContext(), addressbooks);
            }
        }
    };


    /**
     * A missing file and a null result both give an empty list. Parse and I/O errors also give an
     * empty list.
     */
    private static androidx.collection.SparseArrayCompat<AddressBook> readAddressbooks(Context ctx)
    {
        File dir = new File(ctx.getFilesDir(), "org.dmfs.android.provider.addressbook");
        if (!dir.isDirectory())
        {
            dir.mkdirs();
        }
        File addressbooks = new File(dir, "addressbooks.xml");
        if (!addressbooks.exists())
        {
            return new androidx.collection.SparseArrayCompat<AddressBook>(16);
        }
        try (FileInputStream input = new FileInputStream(addressbooks))
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(input, "UTF-8");
            ObjectReader context = new ObjectReader(xpp);
            context.useRegistry(CodecRegistry.DEFAULT);
            androidx.collection.SparseArrayCompat<AddressBook> nonnull = context.read(AddressBookSchema.ADDRESSBOOKS, null, xmlHelper);
            return nonnull != null ? nonnull : new androidx.collection.SparseArrayCompat<AddressBook>(16);
        }
        catch (XmlPullParserException e)
        {
            // start with an empty list
        }
        catch (IOException e)
        {
            // start with an empty list
        }
        catch (ObjectReadException e)
        {
            // start with an empty list
        }
        return new androidx.collection.SparseArrayCompat<AddressBook>(16);
    }


    /**
     * An addressbook is kept only if its local account still exists and its system account is
     * either absent or still exists. When the local account is gone, an existing system account is
     * removed as well.
     */
    private void cleanupAccounts(AccountManager accountManager, androidx.collection.SparseArrayCompat<AddressBook> addressbooks)
    {
        // get all accounts
        Account[] accounts = accountManager.getAccounts();
        Set<Account> accountSet = new HashSet<Account>(Arrays.asList(accounts));
        // collect obsolete addressbooks
        List<Integer> obsoleteKeys = new ArrayList<Integer>(addressbooks.size());
        for (int i = 0, count = addressbooks.size(); i < count; ++i)
        {
            AddressBook addressBook = addressbooks.m(i);
            if (addressBook.hasNoSystemAccount() || accountSet.contains(addressBook.systemAccount))
            {
                if (accountSet.contains(addressBook.localAccount))
                {
                    // the local account still exists, keep this addressbook
                    continue;
                }
                // the local account doesn't exist anymore, remove the system account as well
                if (!addressBook.hasNoSystemAccount())
                {
                    accountManager.removeAccount(addressBook.systemAccount, null, null);
                }
            }
            // this addressbook is obsolete
            obsoleteKeys.add(addressbooks.i(i));
        }
        // remove any obsolete addressbooks from our addressbook list
        for (Integer key : obsoleteKeys)
        {
            addressbooks.k(key);
        }
        if (obsoleteKeys.size() > 0)
        {
            // notify observers that there has been a change
            getContext().getContentResolver().notifyChange(AddressBookUris.AddressBooksUri.addressbooksUri(authority), null, false);
        }
    }


    /**
     * Writes to a temporary file and renames it over addressbooks.xml, so a failed write leaves
     * the previous file in place.
     */
    private static void writeAddressbooks(Context ctx, androidx.collection.SparseArrayCompat<AddressBook> addressbooks)
    {
        File dir = new File(ctx.getFilesDir(), "org.dmfs.android.provider.addressbook");
        if (!dir.isDirectory())
        {
            dir.mkdirs();
        }
        File tasklists = new File(dir, "addressbooks.xml.tmp");
        try (OutputStream os = new FileOutputStream(tasklists))
        {
            WriterContext context = new WriterContext(CodecRegistry.DEFAULT);
            ObjectWriter serializer = new ObjectWriter();
            serializer.setOutput(context, os, "UTF-8");
            serializer.write(context, AddressBookSchema.ADDRESSBOOKS, addressbooks);
            os.flush();
            os.close();
            tasklists.renameTo(new File(dir, "addressbooks.xml"));
        }
        catch (IOException e)
        {
            // the previous file stays in place
        }
        catch (ObjectWriteException e)
        {
            // the previous file stays in place
        }
    }
}
