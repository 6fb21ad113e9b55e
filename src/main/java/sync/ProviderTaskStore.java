package sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.contacts.BatchOperations;
import dav.sync.SyncKeyValueStore;
import logging.Logger;
import xml.CodecRegistry;
import contract.uris.InstancesUriBuilder;
import contract.uris.ListsUriBuilder;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A {@link TaskStore} that stores tasks in a tasks provider. Changes are cached and have to be flushed to the provider
 * explicitly. You should take care of this when finishing a sequence of operations to this store.
 */
public class ProviderTaskStore implements TaskStore
{
    /**
     * Provider projection for task queries.
     */
    private final static String[] projectionFull = new String[] { "_id", "class", "_deleted", "_dirty", "task_color",
        "completed", "created", "last_modified", "description", "dtstart", "due", "duration", "exdate",
        "rdate", "rrule", "list_id", "is_allday", "location", "original_instance_sync_id",
        "original_instance_time", "percent_complete", "status", "priority", "_sync_id", "sync_version",
        "title", "tz", "organizer", "original_instance_allday", "original_instance_id" };

    /**
     * Same as {@link #projectionFull} but includes the "pinned" column.
     */
    private final static String[] projectionPinned = new String[] { "_id", "class", "_deleted", "_dirty", "task_color",
        "completed", "created", "last_modified", "description", "dtstart", "due", "duration", "exdate",
        "rdate", "rrule", "list_id", "is_allday", "location", "original_instance_sync_id",
        "original_instance_time", "percent_complete", "status", "priority", "_sync_id", "sync_version",
        "title", "tz", "organizer", "original_instance_allday", "original_instance_id", "pinned" };

    /**
     * Provider projection for task queries that need only sync-related fields. It doesn't include text fields.
     */
    private final static String[] projectionSync = new String[] { "_id", "_sync_id", "sync_version", "_deleted", "_dirty", "list_id", "original_instance_sync_id", "original_instance_id" };

    /**
     * The {@link ContentResolver}.
     */
    private final ContentResolver resolver;

    /**
     * The application {@link Context}.
     */
    private final Context context;

    /**
     * The account name.
     */
    private final String accountName;

    /**
     * The account type.
     */
    private final String accountType;

    /**
     * The tasks provider authority.
     */
    private String authority;

    /**
     * The {@link Uri} used to create new lists.
     */
    private final Uri listsUri;

    /**
     * The {@link Uri} used to query tasks.
     */
    private final Uri instancesUri;

    /**
     * The {@link BatchOperations} instance we use for writing.
     */
    private BatchOperations batch;

    /**
     * A queue of {@link BatchOperations} close to their respective overflow limit which will be executed when needed but before the main batch.
     */
    private Set<BatchOperations> pendingBatches = new LinkedHashSet<BatchOperations>();

    /**
     * Whether there are pending changes.
     */
    private boolean hasChanges = false;

    /**
     * The projection to use for queries.
     */
    private final String[] projection;

    /**
     * The timestamp passed to new {@link TaskEditor}s.
     */
    private long timestamp;

    /**
     * Flag to indicate whether the tasks provider provides the "pinned" column.
     */
    private boolean pinnedSupported = false;

    /**
     * Create a new empty {@link ProviderTaskStore}.
     * 
     * @param context
     *            The application {@link Context}.
     * @param accountName
     *            The account name to use.
     * @param accountType
     *            The account type to use.
     * @param authority
     *            The provider authority.
     */
    public ProviderTaskStore(Context context, String accountName, String accountType, String authority)
    {
        this.context = context;
        this.accountName = accountName;
        this.accountType = accountType;
        this.authority = authority;

        resolver = context.getContentResolver();

        // Both URIs carry the account and the sync-adapter flag, so every query and write made
        // through them acts as the sync adapter of this account.
        listsUri = ListsUriBuilder.getContentUri(authority).buildUpon().appendQueryParameter("account_name", accountName)
            .appendQueryParameter("account_type", accountType)
            .appendQueryParameter("caller_is_syncadapter", Boolean.TRUE.toString()).build();

        instancesUri = InstancesUriBuilder.getContentUri(authority).buildUpon().appendQueryParameter("account_name", accountName)
            .appendQueryParameter("account_type", accountType)
            .appendQueryParameter("caller_is_syncadapter", Boolean.TRUE.toString()).build();

        batch = new BatchOperations(resolver, this.authority);

        // This must run after instancesUri is set, because the check queries it. The final
        // projection can only be chosen once the result is known.
        pinnedSupported = checkPinnedColumn();
        projection = pinnedSupported ? projectionPinned : projectionFull;
    }


    /**
     * Returns the {@link BatchOperations} instance for this store, taking care of limiting its size by moving large batches to the pending batches.
     * 
     * @return A {@link BatchOperations} instance.
     */
    private BatchOperations getBatch()
    {
        // The size is checked before the batch is handed out, so a batch is only moved aside once
        // it already holds more than 200 operations. A caller may still add more to the batch
        // returned here. The list methods add to the batch field directly, so they never trigger
        // this rollover.
        if (batch.size() > 200)
        {
            // move current batch to pending batches to be executed later
            pendingBatches.add(batch);

            // get a new batch
            batch = new BatchOperations(resolver, this.authority);
        }

        return batch;
    }


    @Override
    public TaskEditor findById(long id)
    {
        return new TaskEditor(authority, accountName, accountType, id, timestamp, getBatch());
    }


    @Override
    public boolean processTask(long rid, CursorRowHandler handler)
    {
        // This returns false only when the provider gives no cursor. A query matching no rows
        // still returns true.
        Cursor cursor = resolver.query(instancesUri, projection, "original_instance_id=" + rid, null, null);
        if (cursor == null)
        {
            return false;
        }

        try
        {
            while (cursor.moveToNext())
            {
                handler.addRow(cursor);
            }
        }
        finally
        {
            cursor.close();
        }

        return true;
    }


    @Override
    public TaskEditor findBySyncId(String sid)
    {
        return new TaskEditor(authority, accountName, accountType, sid, timestamp, getBatch());
    }


    @Override
    public boolean hasPendingChanges()
    {
        return hasChanges;
    }


    @Override
    public boolean processTaskLater(long rid, CursorRowHandler handler)
    {
        // This matches by _id, so at most the first row is passed to the handler.
        Cursor cursor = resolver.query(instancesUri, projection, "_id=" + rid, null, null);
        if (cursor == null)
        {
            return false;
        }

        try
        {
            if (cursor.moveToNext())
            {
                handler.addRow(cursor);
            }
        }
        finally
        {
            cursor.close();
        }

        return true;
    }


    @Override
    public boolean isInList(long listId, long rid)
    {
        // This counts only rows that are dirty or deleted. Unchanged instances of rid in the list
        // give false.
        Cursor cursor = resolver.query(instancesUri, projectionSync, "list_id=" + listId + " and original_instance_id=" + rid + " and (_dirty=1 or _deleted=1)", null, null);
        if( cursor == null)
        {
            return false;
        }
        try
        {
            return cursor.getCount() > 0;
        }
        finally
        {
            cursor.close();
        }
    }


    public boolean flush()
    {
        // Pending batches are applied in the order they were filled, and the current batch is
        // applied after all of them.
        for (BatchOperations pendingBatch : pendingBatches)
        {
            // hasChanges is only ever ORed here, so once set it stays true across flushes until
            // resetChanges() is called.
            hasChanges |= pendingBatch.apply();
        }

        pendingBatches.clear();

        hasChanges |= batch.apply();

        return hasChanges;
    }


    public void deleteList(long listId)
    {
        // The list id is appended to the account-scoped lists URI, so the delete carries the same
        // account and sync-adapter parameters.
        ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(listsUri.buildUpon().appendEncodedPath(Long.toString(listId)).build());

        batch.add(b.build());
    }


    public void setListVisible(long listId, boolean visible)
    {
        // nothing to do
    }

    public class ListInfo
    {
        public final long listId;
        public final String syncId;
        public final String syncVersion;
        public final boolean enabled;
        public final String name;
        public final boolean dirty;
        public final SyncKeyValueStore extra;
        public final int color;


        ListInfo(long listId, String syncId, String syncVersion, boolean enabled, int color, String name, boolean dirty, SyncKeyValueStore extra)
        {
            this.listId = listId;
            this.syncId = syncId;
            this.syncVersion = syncVersion;
            this.enabled = enabled;
            this.color = color;
            this.name = name;
            this.dirty = dirty;
            this.extra = extra;
        }
    }


    public ListInfo[] getLists() throws IOException
    {
        // The getters below read by position, so this column order must stay in step with the
        // indexes 0 to 7.
        Cursor listCursor = resolver.query(listsUri, new String[] { "_id", "_sync_id", "sync_version", "sync_enabled", "list_color", "list_name", "_dirty", "sync8" }, "account_name=? AND account_type=?", new String[] { accountName, accountType }, null);

        if (listCursor == null)
        {
            return new ListInfo[0];
        }
        try
        {
            // The array is sized from getCount(), and each row fills the next slot.
            ListInfo[] lists = new ListInfo[listCursor.getCount()];
            int row = 0;
            while (listCursor.moveToNext())
            {
                // sync_enabled counts as enabled only when it equals 1, whereas any _dirty value
                // above 0 counts as dirty.
                lists[row++] = new ListInfo(listCursor.getLong(0), listCursor.getString(1), listCursor.getString(2), listCursor.getInt(3) == 1, listCursor.getInt(4), listCursor.getString(5), listCursor.getInt(6) > 0, new SyncKeyValueStore().deserialize(CodecRegistry.DEFAULT, listCursor.getBlob(7)));
            }

            return lists;
        }
        finally
        {
            listCursor.close();
        }
    }


    /**
     * Checks whether the "pinned" column is available in the tasks provider.
     * 
     * @return {@code true} if the column is available, {@code false} otherwise.
     */
    public boolean hasPinnedColumn()
    {
        return pinnedSupported;
    }


    public boolean checkPinnedColumn()
    {
        Cursor cursor = null;
        try
        {
            // The selection "_id=0" is not meant to return rows. The query only tests whether the
            // provider accepts the "pinned" column, and a provider without it throws, which the
            // catch below turns into false.
            cursor = resolver.query(instancesUri, new String[] { "pinned" }, "_id=0", null, null);
            if (cursor == null)
            {
                return false;
            }
            cursor.moveToFirst();
            Logger.debug("org.dmfs.tasks.TaskManager", "pinned column is be PRESENT");
            return true;
        }
        catch (Exception e)
        {
            Logger.debug("org.dmfs.tasks.TaskManager", "pinned column is MISSING");
            return false;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }


    public void resetChanges()
    {
        hasChanges = false;
    }


    public boolean forEachInstance(long listId, long rid, CursorRowHandler handler)
    {
        Cursor cursor = resolver.query(instancesUri, projection, "list_id=" + listId + " and original_instance_id=" + rid, null, null);
        if (cursor == null)
        {
            return false;
        }

        try
        {
            while (cursor.moveToNext())
            {
                handler.readRow(cursor);
            }
        }
        finally
        {
            cursor.close();
        }

        return true;
    }


    public void readAllInstances(long listId, CursorRowHandler handler)
    {
        // query all task instances in this list
        Cursor cursor = resolver.query(instancesUri, projectionSync, "list_id=" + listId, null, null);
        if (cursor == null)
        {
            return;
        }

        // collect the ORIGINAL_INSTANCE_ID ids we need to query
        Set<Long> moreItems = new HashSet<Long>();
        // also keep track of all base instance ids
        Set<Long> baseItems = new HashSet<Long>();
        try
        {
            int originalInstanceColumnIndex = cursor.getColumnIndex("original_instance_id");
            int instanceIdColumnIndex = cursor.getColumnIndex("_id");
            while (cursor.moveToNext())
            {
                Long id = cursor.getLong(instanceIdColumnIndex);
                Long originalId = cursor.getLong(originalInstanceColumnIndex);
                // The null check, not the value from getLong, decides whether a row is a base
                // instance.
                if (cursor.isNull(originalInstanceColumnIndex))
                {
                    // add to list of base instances
                    baseItems.add(id);
                    // handle the base instance itself
                    handler.readRow(cursor);

                    // remove from the instances we need to query because it was already handled as a base instance
                    moreItems.remove(id);
                }
                else if (!baseItems.contains(originalId))
                {
                    // it's an exception and we don't know it's base task yet
                    moreItems.add(originalId);
                }
            }
        }
        finally
        {
            cursor.close();
        }

        // Each remaining id costs one more provider query, restricted to the same list.
        for (Long item : moreItems)
        {
            forEachInstance(listId, item, handler);
        }
    }


    public void insertList(String listName, String listSyncId, int listColor, boolean syncEnabled)
    {
        ContentProviderOperation.Builder insertListBuilder = ContentProviderOperation.newInsert(listsUri);
        insertListBuilder.withValue("account_type", accountType);
        insertListBuilder.withValue("account_name", accountName);
        insertListBuilder.withValue("list_owner", accountName);
        insertListBuilder.withValue("sync_enabled", syncEnabled ? 1 : 0);
        // A new list is visible exactly when sync is enabled for it.
        insertListBuilder.withValue("visible", syncEnabled ? 1 : 0);
        insertListBuilder.withValue("list_access_level", 10);
        insertListBuilder.withValue("_sync_id", listSyncId);
        insertListBuilder.withValue("list_name", listName);
        insertListBuilder.withValue("list_color", listColor);

        batch.add(insertListBuilder.build());
    }


    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }


    public void setListColor(long listId, int color)
    {
        ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(listsUri.buildUpon().appendEncodedPath(Long.toString(listId)).build());
        b.withValue("list_color", color);

        batch.add(b.build());
    }


    public void setListName(long listId, String newName)
    {
        ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(listsUri.buildUpon().appendEncodedPath(Long.toString(listId)).build());
        b.withValue("list_name", newName);

        batch.add(b.build());
    }


    public void setSyncData(long listId, SyncKeyValueStore data) throws IOException
    {
        ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(listsUri.buildUpon().appendEncodedPath(Long.toString(listId)).build());
        // Passing null data writes null into "sync8" instead of a serialized store.
        b.withValue("sync8", data == null ? null : data.serialize(CodecRegistry.DEFAULT, true));
        batch.add(b.build());
    }


    public void setListEnabled(long listId, boolean enabled)
    {
        ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(listsUri.buildUpon().appendEncodedPath(Long.toString(listId)).build());
        b.withValue("sync_enabled", enabled ? 1 : 0);
        b.withValue("visible", enabled ? 1 : 0);

        batch.add(b.build());
    }


    public void setSyncVersion(long listId, String syncVersion, boolean clearDirty)
    {
        // All we need to do is update the "sync_version" field of the list
        // and reset the dirty flag
        ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(listsUri.buildUpon().appendEncodedPath(Long.toString(listId)).build());
        b.withValue("sync_version", syncVersion);
        if (clearDirty)
        {
            b.withValue("_dirty", 0);
        }

        batch.add(b.build());
    }

}
