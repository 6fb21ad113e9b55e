/*
 * Manages the contact groups of one sync account in the Android contacts provider and keeps every
 * non-deleted group in static caches. init builds the shared instance and fills the caches through
 * loadGroups. getTitle and findOrCreateGroup read the caches and createGroup adds to them, so all
 * three need init or loadGroups to run first. Editors from the newSync methods share two batches:
 * flushContacts applies the contacts one, and flushAll commits each editor's members into the
 * account one, applies it, then queries the provider's trigger URI. Membership and group visits
 * pass cursor rows to caller-supplied loaders.
 */
package app.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import app.draterix.sync.SyncAdapter;
import data.membership.PendingMembershipHolder;
import data.membership.UriRegistry;
import logging.Logger;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GroupManager implements GroupSource
{
    private final static String LOG_TAG = "org.dmfs.contacts.GroupManager";

    /**
     * Groups of every account keyed by row id; static, so shared by all instances and replaced as
     * a whole on each loadGroups.
     */
    private static Map<Long, GroupInfo> groupsById;
    /**
     * Group ids keyed by upper-cased title, so lookups ignore case; one title can map to several
     * ids, such as the same title in two accounts.
     */
    private static Map<String, Set<Long>> groupIdsByTitle;
    /**
     * Set only by init; getInstance returns null before that.
     */
    private static GroupManager instance;

    private final Uri dataUri;
    /**
     * Operations for the contacts provider authority, shared by every editor from this manager and
     * applied by flushContacts.
     */
    private final BatchOperations contactsBatch;
    /**
     * Operations for the registry's own authority; editors commit their members into it and
     * flushAll applies it.
     */
    private final BatchOperations accountBatch;
    private final UriRegistry uriFactory;
    private final Uri groupUri;
    private final ContentResolver resolver;

    /**
     * Every editor handed out is kept here so flushAll can commit its members.
     */
    private final ArrayList<GroupEditor> groups = new ArrayList<GroupEditor>(8);

    private final String accountName;
    private final String accountType;

    private final Context context;

    public GroupManager(Context context, String accountName, String accountType)
    {

        this.accountName = accountName;
        this.accountType = accountType;
        this.context = context;
        resolver = context.getContentResolver();
        uriFactory = PendingMembershipHolder.getInstance(context);

        Uri groupUri = ContactsContract.Groups.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
                .appendQueryParameter(android.provider.ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();


        // Data URI scoped to this account and flagged as a sync adapter call; visitMemberships
        // reads group membership rows through it.
        dataUri = ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
                .appendQueryParameter(android.provider.ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();



        // Account-scoped groups URI with the same flags, used by visitGroups.
        this.groupUri = ContactsContract.Groups.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
                .appendQueryParameter(android.provider.ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();


        contactsBatch = new BatchOperations(resolver, "com.android.contacts");

        accountBatch = new BatchOperations(resolver, uriFactory.authority);
    }


    /**
     * Returns the cached title only when the stored sync tag matches; TextUtils.equals treats two
     * nulls as equal, so a null tag matches a group without one.
     */
    public static String getTitle(long id, String syncTag)
    {
        if (groupsById == null)
        {
            Logger.log(LOG_TAG, "GroupManager not initialized");
            return null;
        }
        GroupInfo i = groupsById.get(id);
        if (i != null && TextUtils.equals(syncTag, i.syncTag))
        {
            return i.title;
        }

        return null;
    }

    public static GroupManager getInstance()
    {
        return instance;
    }

    public static void loadGroups(ContentResolver resolver)
    {
		/*
		 * load groups
		 */

        groupsById = new HashMap<Long, GroupManager.GroupInfo>();
        groupIdsByTitle = new HashMap<String, Set<Long>>();
        // The query has no account filter, so the caches hold non-deleted groups of all accounts.
        Cursor cursor = resolver.query(ContactsContract.Groups.CONTENT_URI.buildUpon().build(), new String[]{ContactsContract.Groups._ID,
                ContactsContract.Groups.TITLE, ContactsContract.Groups.DELETED, ContactsContract.Groups.SYSTEM_ID, ContactsContract.Groups.ACCOUNT_NAME,
                ContactsContract.Groups.ACCOUNT_TYPE, ContactsContract.Groups.NOTES, ContactsContract.Groups.GROUP_VISIBLE, ContactsContract.Groups.SYNC3},
                ContactsContract.Groups.DELETED + "=0", null, null);
        // A null cursor leaves both caches empty rather than null, so later getTitle calls return
        // null without logging that nothing is initialized.
        if (cursor == null)
        {
            return;
        }
        try
        {
            while (cursor.moveToNext())
            {
                // A failing row is logged and skipped. A null title gets through GroupInfo and
                // groupsById.put but throws at toUpperCase, so that group stays in groupsById
                // without a title entry.
                try
                {
                    GroupInfo i = new GroupInfo(cursor.getString(1), cursor.getLong(0), cursor.getString(5), cursor.getString(4), cursor.getString(3), cursor.getString(6), cursor.getInt(7),cursor.getString(8));
                    groupsById.put(cursor.getLong(0), i);
                    Set<Long> titleGroups = groupIdsByTitle.get(cursor.getString(1).toUpperCase());
                    if (titleGroups == null)
                    {
                        titleGroups = new HashSet<Long>();
                        groupIdsByTitle.put(cursor.getString(1).toUpperCase(), titleGroups);
                    }
                    titleGroups.add(cursor.getLong(0));
                }
                catch (Exception e)
                {
                    Logger.log(LOG_TAG, "can not load group");
                    e.printStackTrace();
                }
            }
        }
        finally
        {
            cursor.close();
        }
    }

    public static void init(Context context, String accountName, String accountType)
    {
        // The instance is built before the caches load; a second call replaces both.
        instance = new GroupManager(context, accountName, accountType);
        loadGroups(context.getContentResolver());
    }


    /**
     * Writes SyncAdapter.groupType into SYNC3 and clears SYSTEM_ID for each group of the given
     * account whose SYNC3 is null, all in one batch. The groupType argument is only checked for
     * null.
     */
    public static void tagUnsyncedGroups(ContentResolver resolver, String groupType, String accountType, String accountName)
    {
        if(groupType==null)
        {
            Logger.log(LOG_TAG, "no group type set yet");
            return;
        }
        String result = "no group updates performed";
        long now =((System.currentTimeMillis()));

        Cursor cursor = resolver.query(ContactsContract.Groups.CONTENT_URI,
                new String[]{ ContactsContract.Groups._ID, ContactsContract.Groups.TITLE,
                        ContactsContract.Groups.SYSTEM_ID, ContactsContract.Groups.SYNC3}, ContactsContract.Groups.ACCOUNT_TYPE + "=? and " + ContactsContract.Groups.ACCOUNT_NAME + "=? and " +
                ContactsContract.Groups.SYNC3 + " is null",
                new String[]{accountType, accountName}, null);
        if(cursor!=null)
        {
            BatchOperations b = new BatchOperations(resolver, "com.android.contacts");
            try
            {
                while (cursor.moveToNext())
                {
                    Long id = cursor.getLong(0);
                    String groupTitle = cursor.getString(1);
                    String systemId = cursor.getString(2);
                    String tag = cursor.getString(3);
                    Logger.log(LOG_TAG,"processing group "+groupTitle+"  :  "+tag+"  :  "+systemId);


                    // The query already restricts rows to a null SYNC3, so each selected row gets
                    // an update.
                    if(TextUtils.isEmpty(tag))
                    {
                        Logger.log(LOG_TAG,"init group "+groupTitle+"  :  "+ SyncAdapter.groupType);
                        ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(ContentUris.
                                withAppendedId(ContactsContract.Groups.CONTENT_URI, id).buildUpon().appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME,accountName)
                                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE,accountType).appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,"true").build());

                        op.withValue(ContactsContract.Groups.SYNC3,SyncAdapter.groupType);
                        op.withValue(ContactsContract.Groups.SYSTEM_ID,null);// reset the system ID
                        b.add(op.build());

                    }
                }
            }
            finally
            {
                cursor.close();
            }

            // Runs after the cursor is closed, and also when no row matched.
            b.apply();
            result ="performed group updates in: "+( System.currentTimeMillis() - now)+"ms";
        }
        Logger.log(LOG_TAG, result);
    }

	/*
	 * group sources
	 */

    @Override
    public GroupEditor newSync()
    {
        // Editors share this manager's two batches; setUris hands them the membership registry.
        GroupEditor editor = new GroupEditor(accountName, accountType, contactsBatch, accountBatch);
        groups.add(editor);
        editor.setUris(this.uriFactory);
        return editor;
    }

    @Override
    public boolean visitMemberships(long id, CursorLoadable loadable)
    {
        // load rawcontact memberships
        Cursor result = resolver.query(dataUri, null, ContactsContract.Data.MIMETYPE + "=? and " + ContactsContract.Data.DATA1 + "=" + id,
                new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}, null);
        if (result == null)
        {
            return false;
        }
        try
        {
            while (result.moveToNext())
            {
                loadable.loadMemberFromCursor(result);
            }
        }
        finally
        {
            result.close();
        }

        // load pending memberships
        result = resolver.query(this.uriFactory.getUri("pending_memberships"), null,
                "group_id=" + id, null, null);

        if (result == null)
        {
            return false;
        }
        try
        {
            while (result.moveToNext())
            {
                loadable.loadMemberFromCursor(result);
            }
        }
        finally
        {
            result.close();
        }

        return true;
    }



    @Override
    public GroupEditor newSyncForTitle(String title)
    {
        GroupEditor editor = new GroupEditor(accountName, accountType, title, contactsBatch, accountBatch);
        groups.add(editor);
        editor.setUris(this.uriFactory);
        return editor;
    }

    @Override
    public GroupEditor newSyncForId(long id)
    {
        GroupEditor editor = new GroupEditor(accountName, accountType, id, contactsBatch, accountBatch);
        groups.add(editor);
        editor.setUris(uriFactory);
        return editor;
    }


    public void flushContacts()
    {
        contactsBatch.apply();
    }


	/*
	 * Commits the memberships of all group editors, applies the account batch and
	 * then asks the provider to flush the pending memberships of this account.
	 */
    public void flushAll()
    {
        for (GroupEditor group : groups)
        {
            group.commitMembers(accountBatch);
        }
        accountBatch.apply();

        // trigger memberships
        Logger.log(LOG_TAG,"trigger memberships");
        // Queried only for its effect on the provider: the cursor is closed unread and a null
        // result is ignored.
        Cursor flushCursor = resolver.query(this.uriFactory.getUri("trigger_flush"), null, ContactsContract.RawContacts.ACCOUNT_NAME + "=? and "
                + ContactsContract.RawContacts.ACCOUNT_TYPE + "=?", new String[]{accountName, accountType}, null);
        if (flushCursor != null)
        {
            flushCursor.close();
        }
    }
    
    /*
     * group creation
     */
    public long createGroup(String title, String tag)
    {
        // Inserts a visible group for this account through the plain groups URI, then records it
        // in both caches so findOrCreateGroup finds it without a reload. Needs loadGroups first,
        // because the caches are used without a null check.
        Logger.log(LOG_TAG, "creating group " + title + " in " + accountType + ":" + accountName);
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Groups.ACCOUNT_TYPE, accountType);
        values.put(ContactsContract.Groups.ACCOUNT_NAME, accountName);
        values.put(ContactsContract.Groups.NOTES, "");
        values.put(ContactsContract.Groups.TITLE, title);
        values.put(ContactsContract.Groups.GROUP_VISIBLE, 1);
        values.put(ContactsContract.Groups.SYNC3, tag);
        // Only the categories tag also stores the title as SOURCE_ID.
        if("categories".equals(tag))
        {
            values.put(ContactsContract.Groups.SOURCE_ID, title);
        }
        Uri result = context.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, values);
        if (result == null)
        {
            throw new IllegalStateException("group insert did not return a URI");
        }
        long id = ContentUris.parseId(result);
        // Cached with the same notes, visibility and tag as the inserted values.
        groupsById.put(id, new GroupInfo(title, id, accountType, accountName, null, "", 1,tag));
        Set<Long> titleGroups = groupIdsByTitle.get(title.toUpperCase());
        if (titleGroups == null)
        {
            titleGroups = new HashSet<Long>();
            groupIdsByTitle.put(title.toUpperCase(), titleGroups);
        }
        titleGroups.add(id);

        return id;
    }

    @SneakyThrows
    public long findOrCreateGroup(String title, String tag)
    {
        if (groupsById == null || groupIdsByTitle==null)
        {
            Logger.log(LOG_TAG, "GroupManager not initialized");
            throw new Exception("Groupmanager not initialized");
        }

        Set<Long> matchingGroups = groupIdsByTitle.get(title.toUpperCase());
        String tempTitle = null;

        if (matchingGroups != null)
        {
            for (long groupId : matchingGroups)
            {
                GroupInfo i = groupsById.get(groupId);
                if (i != null && accountName.equals(i.accountName) && accountType.equals(i.accountType) && tag.equals(i.syncTag))
                {
                    return groupId;
                }
                // A same-title group from another account or tag still lends its spelling: asking
                // for FRIENDS when only another account has Friends creates Friends. With several
                // such groups, HashSet iteration order picks the spelling.
                if (i != null && tempTitle == null)
                {
                    tempTitle = i.title;
                }
            }
        }

        if (tempTitle == null)
        {
            tempTitle = title;
        }

        // group not found, create new group
        return createGroup(tempTitle, tag);
    }


    public void visitGroups(CursorLoadable loadable)
    {
        // Reads this account's groups except those tagged categories; in SQL a != comparison is
        // never true for a null SYNC3, so untagged groups are skipped as well.
        Cursor result = resolver.query(groupUri, new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.SOURCE_ID, ContactsContract.Groups.SYNC1,
                ContactsContract.Groups.SYNC2, ContactsContract.Groups.DELETED, ContactsContract.Groups.DIRTY, ContactsContract.Groups.TITLE,ContactsContract.Groups.SYNC3},ContactsContract.Groups.SYNC3+"!=?",new String[]{"categories"},	null);
        if (result == null)
        {
            return;
        }
        try
        {
            while (result.moveToNext())
            {
                loadable.loadFromCursor(result);
            }
        }
        finally
        {
            result.close();
        }
    }

    /**
     * Cached view of one group: only title, account and sync tag are kept, and the other
     * constructor arguments are not stored.
     */
    public static class GroupInfo
    {
        public final String title;
        public final String accountType;
        public final String accountName;
        public final String syncTag;
        public GroupInfo(String title, long id, String accountType, String accountName, String fieldSync1, String fieldSync2,
                         int fieldGroupVisible,String syncTag)
        {
            this.title = title;
            this.accountName = accountName;
            this.accountType = accountType;
            this.syncTag = syncTag;
        }
    }
}
