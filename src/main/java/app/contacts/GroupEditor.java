/*
 * Queues ContentProviderOperations that insert, update, retitle or delete one contacts-provider
 * group, plus its pending membership rows, for a single account. Group rows are addressed by row
 * id when known, else by a back reference to an operation queued earlier in the same batch, else
 * by the Base64-encoded source id. Group operations go to one BatchOperations and membership
 * operations to another. setUris must be called before any membership method, since those read
 * pendingMembershipUris. Members added before the group has an id are held until commitMembers
 * resolves the id.
 */
package app.contacts;

import android.content.ContentProviderOperation;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import logging.Logger;
import data.membership.UriRegistry;

public class GroupEditor
{
    private final String accountType;
    private final String accountName;
    /**
     * Provider row id or -1; delete resets it to -1, so later calls address the row through the
     * back reference or the source id.
     */
    private long groupId;
    /**
     * Index in operations of the queued insert or update that later operations reference; -1 when
     * there is none.
     */
    private int groupBackRef = -1;

    private final BatchOperations operations;
    private final BatchOperations memberOperations;
    private final Uri groupUri;
    /**
     * Remote id in plain form; it is Base64-encoded only when written to a column or used in a
     * selection.
     */
    private String sourceId;
    /**
     * Type last passed to create or updateGroup, copied into each pending membership row.
     */
    private String groupType;
    private UriRegistry pendingMembershipUris;

    /**
     * Member ids collected while groupId is -1; being a set, repeated ids collapse.
     */
    private Set<String> pendingMembers;

    /**
     * Every group write goes through groupUri, which carries the account and the sync-adapter
     * caller flag as query parameters.
     */
    public GroupEditor(String accountName, String accountType, long groupId, String sourceId, BatchOperations operations, BatchOperations memberOperations)
    {
        this.accountName = accountName;
        this.accountType = accountType;
        this.operations = operations;
        this.memberOperations = memberOperations;
        this.groupId = groupId;
        this.sourceId = sourceId;

        groupUri = ContactsContract.Groups.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.Groups.ACCOUNT_NAME, accountName)
                .appendQueryParameter(ContactsContract.Groups.ACCOUNT_TYPE, accountType)
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    /**
     * The delegating constructors pass -1 for an unknown row id and null for an unknown source id.
     */
    public GroupEditor(String accountName, String accountType, long groupId, BatchOperations operations, BatchOperations memberOperations)
    {
        this(accountName, accountType, groupId, null, operations, memberOperations);
    }

    public GroupEditor(String accountName, String accountType, String sourceId, BatchOperations operations, BatchOperations memberOperations)
    {
        this(accountName, accountType, -1, sourceId, operations, memberOperations);
    }

    public GroupEditor(String accountName, String accountType, BatchOperations operations, BatchOperations memberOperations)
    {
        this(accountName, accountType, -1, null, operations, memberOperations);
    }

    /**
     * Builds the sync-adapter URI of one data row by id, which removeMember uses to delete that
     * row.
     */
    private final Uri dataUri (long dataId) {
        return ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.Groups.ACCOUNT_NAME, accountName)
                .appendQueryParameter(ContactsContract.Groups.ACCOUNT_TYPE, accountType)
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").appendEncodedPath(String.valueOf(dataId)).build();
    }

    public void addMember(final String memberSource)
    {
        // With a known row id the membership insert is queued at once; otherwise the member id is
        // held until commitMembers.
        if (groupId != -1)
        {
            ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newInsert(pendingMembershipUris.getUri("pending_memberships"));
            builder.withValue("group_id", groupId);
            builder.withValue("contact_uid", memberSource);
            builder.withValue("group_type", groupType);
            builder.withValue("account_name", accountName);
            builder.withValue("account_type", accountType);
            memberOperations.add(builder.build());
        }
        else
        {
            if (pendingMembers == null)
            {
                pendingMembers = new HashSet<String>();
            }
            pendingMembers.add(memberSource);
        }
    }

    public void commitMembers(BatchOperations operations)
    {
        // Nothing is queued when no members are held. The id comes from the field or, for a group
        // created in this batch, from this.operations at groupBackRef; without either it throws
        // IllegalStateException.
        if (pendingMembers != null && pendingMembers.size() != 0)
        {
            long groupId = this.groupId;
            if (groupId == -1 && groupBackRef != -1)
            {
                groupId = this.operations.getInsertedId(groupBackRef);
            }
            if (groupId == -1)
            {
                throw new IllegalStateException("can't commit group members without group id");
            }
            for (String item : pendingMembers)
            {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(pendingMembershipUris.getUri("pending_memberships"));
                builder.withValue("group_id", groupId);
                builder.withValue("contact_uid", item);
                builder.withValue("group_type", groupType);
                builder.withValue("account_name", accountName);
                builder.withValue("account_type", accountType);
                memberOperations.add(builder.build());
            }
        }
    }


    /**
     * Insert Group
     */
    public void create(String source, String etag, String syncTag, String groupType) throws IOException
    {
        // An editor can insert only once, and never when it already targets a row; after create,
        // groupBackRef holds the index of the insert.
        if (groupId != -1 || groupBackRef != -1)
        {
            throw new IOException("reference already set");
        }
        // insert
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(groupUri).withYieldAllowed(true);
        builder.withValue(ContactsContract.Groups.ACCOUNT_TYPE, accountType);
        builder.withValue(ContactsContract.Groups.ACCOUNT_NAME, accountName);
        // source must be non-null; its bytes are stored as URL-safe Base64 without line breaks,
        // the form ContactGroup decodes.
        builder.withValue(ContactsContract.Groups.SOURCE_ID, Base64.encodeToString(source.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        builder.withValue(ContactsContract.Groups.SYNC1, etag);
        builder.withValue(ContactsContract.Groups.GROUP_VISIBLE, 1);
        // An empty sync tag or type is left out rather than written, and only a non-empty type
        // replaces the stored groupType.
        if (!TextUtils.isEmpty(syncTag))
        {
            builder.withValue(ContactsContract.Groups.SYNC2, syncTag);
        }
        if (!TextUtils.isEmpty(groupType))
        {
            builder.withValue(ContactsContract.Groups.SYNC3, groupType);
            this.groupType = groupType;
        }
        operations.add(builder.build());
        // The insert sits at the end of the batch, so its index is size minus one: with two
        // operations already queued, groupBackRef becomes 2.
        groupBackRef = operations.size() - 1;

        Logger.debug("org.dmfs.contacts.GroupEditor","create in db " + source.substring(source.lastIndexOf('/') + 1));

    }

    /**
     * Delete Group
     */
    public void delete() throws IOException
    {
        ContentProviderOperation.Builder builder;
        Logger.debug("org.dmfs.contacts.GroupEditor","" + groupId);
        // Deletes by row id, or else by the id produced by the earlier referenced operation; with
        // neither it throws IOException.
        if (groupId != -1)
        {
            builder = ContentProviderOperation
                    .newDelete(
                            ContactsContract.Groups.CONTENT_URI.buildUpon().appendEncodedPath(String.valueOf(groupId))
                                    .appendQueryParameter(ContactsContract.Groups.ACCOUNT_NAME, accountName)
                                    .appendQueryParameter(ContactsContract.Groups.ACCOUNT_TYPE, accountType)
                                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build()).withYieldAllowed(true);

        }
        else if (groupBackRef != -1)
        {
            builder = ContentProviderOperation.newDelete(groupUri).withYieldAllowed(true);
            builder.withSelection(ContactsContract.Groups._ID + "=?", new String[]{"-1"});
            // withSelectionBackReference swaps selection argument 0 for the result of the
            // operation at groupBackRef when the batch is applied.
            builder.withSelectionBackReference(0, groupBackRef);
        }
        else
        {
            throw new IOException("No group to delete set!");
        }

        // Clearing groupId makes later calls fall back to the back reference or the source id.
        groupId = -1;
        operations.add(builder.build());
    }

    public void removeMember(long dataId, String memberSource, Long groupId)
    {
        // A negative dataId skips the data-row delete, but the pending membership row is removed
        // in every case, matched by group, member and account; groupId must be non-null because it
        // is unboxed.
        if (dataId >=0)
        {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newDelete(dataUri(dataId));

            operations.add(builder.build());
        }

        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(pendingMembershipUris.getUri("pending_memberships"));
        builder.withSelection("group_id=? and contact_uid=? and account_name=? and account_type=?",
                new String[]{Long.toString(groupId.longValue()), memberSource, accountName, accountType});
        memberOperations.add(builder.build());
    }

    public void updateTitle(String title) throws IOException
    {
        ContentProviderOperation.Builder builder;

        if (groupId != -1)
        {
            builder = ContentProviderOperation
                    .newUpdate(ContactsContract.Groups.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.Groups.ACCOUNT_NAME, accountName)
                            .appendQueryParameter(ContactsContract.Groups.ACCOUNT_TYPE, accountType)
                            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                            .appendEncodedPath(String.valueOf(groupId)).build()).withYieldAllowed(true);
            Logger.debug("org.dmfs.contacts.GroupEditor","update by id " + groupId + " " + sourceId);

            groupBackRef = operations.size();
        }
        else if (groupBackRef != -1)
        {
            builder = ContentProviderOperation.newUpdate(groupUri).withYieldAllowed(true);
            Logger.debug("org.dmfs.contacts.GroupEditor","update by backref");
            builder.withSelection(ContactsContract.Groups._ID + "=?", new String[]{"-1"});
            builder.withSelectionBackReference(0, groupBackRef);
        }
        else if (!TextUtils.isEmpty(sourceId))
        {
            builder = ContentProviderOperation.newUpdate(groupUri).withYieldAllowed(true);
            Logger.debug("org.dmfs.contacts.GroupEditor","update by source");
            // Selects the row by its source id, encoded the same way create stores it.
            builder.withSelection(ContactsContract.Groups.SOURCE_ID + "=?",
                    new String[]{Base64.encodeToString(sourceId.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP)});
            // An update yields a row count, not a row id, so it is not kept as a back reference.
            groupBackRef = -1;
        }
        else
        {
            throw new IOException("No contact to update set!");
        }

        // Only TITLE changes here; no sync columns or flags are written.
        builder.withValue(ContactsContract.Groups.TITLE, title);

        operations.add(builder.build());
    }

    /**
     * Must be set before addMember with a known id, commitMembers with held members, or
     * removeMember.
     */
    public void setUris (UriRegistry registry) {
        pendingMembershipUris = registry;
    }

    /**
     * Update Group
     */
    public void updateGroup(String source, String etag, String syncTag, String groupType) throws IOException
    {
        // A null source keeps the previous sourceId, which is then written back to SOURCE_ID
        // below.
        if (source != null)
        {
            sourceId = source;
        }

        ContentProviderOperation.Builder builder;
        // Addresses the row by id first, then by back reference, then by source id, in the same
        // order as updateTitle.
        if (groupId != -1)
        {
            builder = ContentProviderOperation
                    .newUpdate(
                            ContactsContract.Groups.CONTENT_URI.buildUpon()
                                    .appendQueryParameter(ContactsContract.Groups.ACCOUNT_NAME, accountName)
                                    .appendQueryParameter(ContactsContract.Groups.ACCOUNT_TYPE, accountType)
                                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                                    .appendEncodedPath(String.valueOf(groupId)).build()).withYieldAllowed(true);
            Logger.debug("org.dmfs.contacts.GroupEditor","update by id " + groupId + " " + (sourceId!=null?sourceId.substring(sourceId.lastIndexOf('/')+1):null));

            groupBackRef = operations.size();
        }
        else if (groupBackRef != -1)
        {
            builder = ContentProviderOperation.newUpdate(groupUri).withYieldAllowed(true);
            Logger.debug("org.dmfs.contacts.GroupEditor","update by backref");
            builder.withSelection(ContactsContract.Groups._ID + "=?", new String[]{"-1"});
            builder.withSelectionBackReference(0, groupBackRef);
        }
        else if (!TextUtils.isEmpty(sourceId))
        {
            builder = ContentProviderOperation.newUpdate(groupUri).withYieldAllowed(true);
            Logger.debug("org.dmfs.contacts.GroupEditor","update by source");
            builder.withSelection(ContactsContract.Groups.SOURCE_ID + "=?",
                    new String[]{Base64.encodeToString(sourceId.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP)});
            // An update yields a row count, not a row id, so it is not kept as a back reference.
            groupBackRef = -1;
        }
        else
        {
            throw new IOException("No group to update set!");
        }

        // Empty values are left out, so an update never blanks the source, etag, sync tag or type
        // columns.
        if (!TextUtils.isEmpty(sourceId))
        {
            builder.withValue(ContactsContract.Groups.SOURCE_ID, Base64.encodeToString(sourceId.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        }
        if (!TextUtils.isEmpty(etag))
        {
            builder.withValue(ContactsContract.Groups.SYNC1, etag);
        }
        if (!TextUtils.isEmpty(syncTag))
        {
            builder.withValue(ContactsContract.Groups.SYNC2, syncTag);
        }
        if (!TextUtils.isEmpty(groupType))
        {
            builder.withValue(ContactsContract.Groups.SYNC3, groupType);
        }
        // Every update writes DIRTY and DELETED as 0, so the row leaves both the dirty and the
        // deleted states.
        builder.withValue(ContactsContract.Groups.DIRTY, 0);
        builder.withValue(ContactsContract.Groups.DELETED, 0);


        operations.add(builder.build());
        // Unlike the column, the field is replaced even by a null or empty argument, and later
        // membership rows carry that value.
        this.groupType = groupType;
    }


}
