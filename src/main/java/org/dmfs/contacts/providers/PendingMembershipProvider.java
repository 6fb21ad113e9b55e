/*
 * Keeps group memberships for raw contacts that are not yet in the contacts storage in a local
 * SQLite table, and writes them into the contacts provider later. Rows come in through insert on
 * the "pending_memberships" URI, and a duplicate resolves to the id of the existing row. A query
 * on the "trigger_flush" URI then walks the rows. For each row it checks the group's account,
 * looks up the raw contact by its SYNC2 uid, and batches a GroupMembership data insert. It then
 * deletes the handled rows. onCreate must run first, because it opens the database and registers
 * both URI patterns that every other method relies on.
 */
package org.dmfs.contacts.providers;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import app.contacts.BatchOperations;

import data.membership.PendingMembershipHolder;
import data.membership.UriRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import logging.Logger;

/**
 * Provider that manages group memberships from contacts that have not been synced yet and therefor aren't available in the contacts storage.
 */
public final class PendingMembershipProvider extends ContentProvider
{
    /**
     * Writable database opened in onCreate; insert, delete and both query paths use it directly.
     */
    private SQLiteDatabase mDatabase;
    /**
     * Supplies the authority for the URI patterns and the base URI that insert appends new row ids
     * to.
     */
    private UriRegistry mUriHelper;
    /**
     * Maps "pending_memberships" to code 1 and "trigger_flush" to code 2; any other path gives
     * NO_MATCH and falls to each method's default branch.
     */
    private UriMatcher mUriMatcher;


    /**
     * Finds the raw contact whose SYNC2 column holds the given uid within the given account. It
     * returns the _id of the first matching row, or -1 when nothing matches, and the flush path
     * reads -1 as "not synced yet".
     */
    private long findRawContactId(String rawcontactUid, Account account)
    {
        ContentResolver resolver = getContext().getContentResolver();

        Cursor rawcontact = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE, RawContacts.SYNC2 }, RawContacts.SYNC2 + "=?" + " and " + RawContacts.ACCOUNT_NAME + "=?" + " and " + RawContacts.ACCOUNT_TYPE + "=?", new String[] { rawcontactUid, account.name, account.type }, null);

        try
        {
            // A null cursor and an empty result both end in -1.
            if (rawcontact != null && rawcontact.moveToFirst())
            {
                return rawcontact.getLong(0);
            }
            else
            {
                return -1;
            }
        }
        finally
        {
            if (rawcontact != null)
            {
                rawcontact.close();
            }
        }

    }


    /**
     * Builds a map from group _id to the Account that owns the group, read from the contacts
     * provider's Groups table. The flush uses it to check that a pending row's group exists and
     * belongs to the row's account.
     */
    public Map<Long, Account> getGroupAccounts()
    {
        Map<Long, Account> result = new HashMap<Long, Account>();
        ContentResolver resolver = getContext().getContentResolver();
        Cursor groups = resolver.query(Groups.CONTENT_URI, new String[] { Groups._ID, Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE }, null, null, null);
        if (groups != null)
        {
            try
            {
                while (groups.moveToNext())
                {
                    Long id = groups.getLong(0);
                    String accountName = groups.getString(1);
                    String accountType = groups.getString(2);
                    // Groups with a null or empty account name or type are left out, so their rows
                    // count as unmatched in the flush and get purged.
                    if (id != null && accountName != null && accountName.length() != 0 && accountType != null && accountType.length() != 0)
                    {
                        result.put(id, new Account(accountName, accountType));
                    }
                }
            }
            finally
            {
                groups.close();
            }
        }
        return result;
    }


    @Override
    public int delete(Uri url, String selection, String[] selectionArgs)
    {
        int count = 0;
        // Only the table URI accepts deletes; the selection is passed to SQLite unchanged.
        switch (mUriMatcher.match(url))
        {
        case 1:
            count = mDatabase.delete("pending_memberships", selection, selectionArgs);
            // Notifies on the same URI that query registers cursors on, so open cursors see the
            // change.
            getContext().getContentResolver().notifyChange(url, null);
            return count;
        default:
            throw new IllegalArgumentException("Unknown URI " + url);
        }
    }


    /**
     * Code 2 gets a MIME type even though a query on it returns no cursor.
     */
    @Override
    public String getType(Uri uri)
    {
        switch (mUriMatcher.match(uri))
        {
        case 1:
            return "vnd.android.cursor.dir/vnd.org.dmfs.contacts.pending_membership";

        case 2:
            return "vnd.android.cursor.dir/vnd.org.dmfs.contacts.pending_membership_trigger_flush";

        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }


    /**
     * Adds a pending membership and returns its row URI. A clash on the unique index over
     * group_id, contact_uid, account_name and account_type returns the existing row's id instead
     * of failing.
     */
    @Override
    public Uri insert(Uri url, ContentValues initialValues)
    {
        long rowID = 0;
        Uri uri;

        if (mUriMatcher.match(url) == 1)
        {
            // add an entry for a pending membership
            Logger.info("PendingMembershipProvider", "inserting pending ms " + initialValues.getAsString("contact_uid"));
            // CONFLICT_IGNORE makes a unique clash return -1 instead of throwing. On older
            // releases plain insert also returns -1 when a constraint fails.
            if (Build.VERSION.SDK_INT >= 8)
            {
                rowID = mDatabase.insertWithOnConflict("pending_memberships", null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
            }
            else
            {
                // Before API 8 there is no insertWithOnConflict.
                rowID = mDatabase.insert("pending_memberships", null, initialValues);
            }
            // A -1 result is taken as a unique index clash, and the id of the existing row is
            // looked up instead.
            if (rowID == -1)
            {
                    // row already exists. fetch row ID
                    initialValues.remove("group_type"); // don't use values for query
                    // group_type is not part of the unique index, so dropping it lets the lookup
                    // find a clash whose group type differs.
                    Set<Entry<String, Object>> values = initialValues.valueSet();

                    StringBuilder where = new StringBuilder();
                    String[] whereArgs = new String[values.size()];
                    int i = 0;
                    for (Entry<String, Object> value : values)
                    {
                        // Builds one equality per remaining value. For example, group_id and
                        // contact_uid give "group_id=? and contact_uid=? ". The keys and args come
                        // from the same pass, so their positions line up whatever order the set
                        // yields.
                        if (i > 0)
                        {
                            where.append("and ");
                        }
                        where.append(value.getKey());
                        where.append("=? ");
                        whereArgs[i] = value.getValue().toString();
                        i++;
                    }

                    // If no row matches, rowID stays -1, and the check below turns that into an
                    // SQLException.
                    Cursor cursor = mDatabase.query("pending_memberships", new String[] { "_id" }, where.toString(), whereArgs, null, null, null);
                    if (cursor != null)
                    {
                        if (cursor.moveToFirst())
                        {
                            rowID = cursor.getLong(0);
                        }
                        cursor.close();
                    }
            }
        }
        else
        {
            throw new IllegalArgumentException("Unknown URI " + url);
        }

        uri = mUriHelper.getUri("pending_memberships");

        // A failed insert or an unknown base URI both throw, so a caller never receives a URI with
        // a negative id.
        if (rowID < 0 || uri == null)
        {
            throw new SQLException("Failed to insert row into " + url);
        }

        // For example, a base URI with id 7 becomes ".../pending_memberships/7", which is also the
        // URI that observers are notified on.
        uri = ContentUris.withAppendedId(uri, rowID);

        getContext().getContentResolver().notifyChange(uri, null);

        return uri;
    }


    /**
     * Opens the database and builds the URI matcher; every other method depends on both fields set
     * here.
     */
    @Override
    public boolean onCreate()
    {
        Context context = getContext();
        PendingMembershipsDbHelper dbHelper = new PendingMembershipsDbHelper(context);
        mDatabase = dbHelper.getWritableDatabase();
        mUriHelper = PendingMembershipHolder.getInstance(getContext());
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(mUriHelper.authority, "pending_memberships", 1);
        mUriMatcher.addURI(mUriHelper.authority, "trigger_flush", 2);

        // Reports failure to the framework only when no database could be opened.
        return mDatabase == null ? false : true;
    }


    @Override
    public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Cursor cursor;
        switch (mUriMatcher.match(url))
        {
        case 1:
            // Plain read of the pending table using the caller's projection, selection and sort
            // order.
            cursor = mDatabase.query("pending_memberships", projection, selection, selectionArgs, null, null, sortOrder);
            if (cursor != null)
            {
                // Ties the cursor to the query URI, so notifyChange from delete reaches it.
                cursor.setNotificationUri(getContext().getContentResolver(), url);
            }
            return cursor;
        case 2:
            // Flush: converts pending rows into contacts-provider memberships. The selection
            // limits which rows are considered, and the result is null.
            long t = System.currentTimeMillis();
            Logger.info("PendingMembershipProvider", "writing memberships");
            // Loaded once per flush, so each row's group check is a map lookup rather than a
            // provider query.
            Map<Long, Account> groups = getGroupAccounts();
            // Fixed column order; the reads below depend on indexes 0 to 5 matching this
            // projection.
            cursor = mDatabase.query("pending_memberships", new String[] { "_id", "group_id", "contact_uid", "group_type", "account_name", "account_type" }, selection, selectionArgs, null, null, null);

            if (cursor != null && groups != null)
            {

                // Ids of rows to delete after the batch is applied: rows that were batched and
                // rows whose group check failed.
                List<Long> purgeX = new ArrayList<Long>();

                BatchOperations batchInserter = new BatchOperations(getContext().getContentResolver(), ContactsContract.AUTHORITY);

                try
                {
                    while (cursor.moveToNext())
                    {
                        Long rowId = cursor.getLong(0);
                        Long groupId = cursor.getLong(1);
                        String rawcontactUid = cursor.getString(2);
                        String groupType = cursor.getString(3);
                        String accountName = cursor.getString(4);
                        String accountType = cursor.getString(5);

                        // the group must belong to the account of the entry
                        Account groupAccount = groups.get(groupId);
                        // A group missing from the map, or one owned by a different account than
                        // the row names, gets no membership; the row is still purged below.
                        if (groupAccount != null && groupAccount.name.equals(accountName) && groupAccount.type.equals(accountType))
                        {
                            // fetch raw contact id
                            long rawcontactId = findRawContactId(rawcontactUid, groupAccount);

                            // the raw contact doesn't exist yet, keep the entry pending
                            if (rawcontactId < 0)
                            {
                                // Skips the purge step, so the row stays for a later flush once
                                // the raw contact exists.
                                continue;
                            }

                            // The account and caller-is-sync-adapter parameters make the contacts
                            // provider treat this insert as coming from the account's sync
                            // adapter.
                            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI.buildUpon().appendQueryParameter("account_name", accountName).appendQueryParameter("account_type", accountType).appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());

                            builder.withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
                            builder.withValue(GroupMembership.RAW_CONTACT_ID, rawcontactId);
                            builder.withValue(GroupMembership.GROUP_ROW_ID, groupId);
                            // The raw contact uid is stored in SYNC4 and the group type in SYNC3
                            // of the membership row.
                            builder.withValue(GroupMembership.SYNC4, rawcontactUid);
                            builder.withValue(GroupMembership.SYNC3, groupType);

                            Logger.info("PendingMembershipProvider", "adding " + rawcontactUid + "(" + rawcontactId + ") to group " + groupId);
                            batchInserter.add(builder.build());
                        }

                        // Reached for every row except those skipped above.
                        purgeX.add(rowId);
                    }
                }
                finally
                {
                    cursor.close();
                }

                Logger.info("PendingMembershipProvider", "writing memberships execute");
                // Deletes run only after apply returns, so an exception from the batch leaves
                // every pending row in place.
                batchInserter.apply();

                // remove all handled membership entries from the db
                for (Long id : purgeX)
                {
                    // Rows are deleted one id at a time; the id is a long read from the table, so
                    // it is inlined without a selection argument.
                    mDatabase.delete("pending_memberships", "_id=" + id, null);
                }
            }
            Logger.info("PendingMembershipProvider", "writing memberships done in " + (System.currentTimeMillis() - t) + " ms");
            // No cursor is returned for the flush URI; callers use the query only for its side
            // effect.
            return null;
        default:
            throw new UnsupportedOperationException("query not allowed on " + url);
        }

    }


    /**
     * Pending rows are only inserted, deleted or flushed, never edited.
     */
    @Override
    public int update(Uri url, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("update not allowed");

    }

}
