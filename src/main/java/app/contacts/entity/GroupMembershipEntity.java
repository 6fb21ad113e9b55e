/*
 * Maps one contact's group-membership data row to a category for sync. A row loaded from a cursor
 * is kept only when GroupManager can resolve its group id to a title in the "categories" set; any
 * other row makes construction fail with an IOException. Matching against another entry goes
 * through getId, which embeds the upper-cased category, so two categories differing only in letter
 * case count as the same entity. copyFrom sets dirty, and queueOperation turns the dirty or
 * deleted state into one delete, insert or update on the RawContactEditor.
 */
package app.contacts.entity;

import android.content.ContentProviderOperation.Builder;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;

import app.contacts.GroupManager;
import app.contacts.RawContactEditor;
import contacts.CategorySource;
import logging.Logger;
import model.SyncEntity;
import sync.SyncContext;

import java.io.IOException;

/**
 * Implements CategorySource so that isSameType and copyFrom accept any category source, not only
 * instances of this class.
 */
public class GroupMembershipEntity extends ContactEntry implements CategorySource {

    private String groupName;


    /**
     * This constructor will load a group membership row from a contact provider cursor.
     */
    public GroupMembershipEntity(Cursor cursor) throws IOException {
        // Rows of any other MIME type are refused before any column is read, so a caller walking a
        // joined data cursor can skip them by catching the IOException.
        if (!ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.Data.MIMETYPE)))) {
            throw new IOException("can not load group");
        }
        rowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
        // DATA1 of a group membership row holds the group row id; a null title means the group is
        // not in the "categories" set, and the row is rejected below.
        String groupName = GroupManager.getTitle(cursor.getLong(cursor.getColumnIndex(Data.DATA1)), "categories");

        if (groupName == null) {
            String sync3 = cursor.getString(cursor.getColumnIndex(Data.SYNC3));
            throw new IOException("not a category: " + sync3);
        } else {
            this.groupName = groupName;
        }
    }


    public GroupMembershipEntity(SyncEntity entity) throws Exception {
        super(entity);
    }


    @Override
    protected boolean isSameType(SyncEntity entity) {
        return entity instanceof CategorySource;
    }


    @Override
    public boolean isSameEntity(SyncEntity entity) throws Exception {
        return isSameType(entity) && getId().equals(entity.getId());
    }


    @Override
    public void copyFrom(SyncEntity entity) {
        // Only the category name is taken; rowId is left as it is, so an existing row is updated
        // in place.
        groupName = ((CategorySource) entity).getCategory();
        dirty = true;
    }


    @Override
    public boolean isUpToDate(SyncEntity entity) throws Exception {
        // The id already contains the category, so matching ids leave nothing else to compare.
        return isSameEntity(entity);
    }


    @Override
    public String getId() {
        // Upper-casing makes matching case-insensitive: "Work" and "WORK" both end in the suffix
        // WORK.
        return "org.dmfs.sync.entities.contacts.SyncGroup:" + groupName.toUpperCase();
    }


    @Override
    public boolean queueOperation(RawContactEditor rawContact, SyncContext syncContext) throws IOException {
        // Returns false when the entry is neither changed nor marked for removal, telling the
        // caller no operation was queued.
        if(!dirty && !deleted)
            return false;

        if (deleted) {
            rawContact.deleteData(rowId);
            deleted = false;
        }
        else {
            Builder builder;
            // Row id -1 means the row does not exist yet and must be inserted; -2 is refused with
            // an IOException; any other value is the row to update.
            if (rowId == -1L) {
                // insert
                builder = rawContact.createDataInsert();

            } else if (rowId == -2L) {

                throw new IOException("can not update new entry");
            } else {
                // update
                builder = rawContact.createDataUpdate(rowId);
            }

            try
            {
                // findOrCreateGroup supplies the group row id for the category name, and SYNC3 is
                // tagged with the same "categories" set name used for the lookup.
                builder.withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
                        .withValue(GroupMembership.GROUP_ROW_ID, GroupManager.getInstance().findOrCreateGroup(groupName, "categories"))
                        .withValue(Data.SYNC3, "categories");
                rawContact.submit(builder);
            }
            catch (IllegalStateException e){
                Logger.error("org.dmfs.contacts.entity.ContactGroup", String.format("Could not determine group id of group %s, ignoring this group for now", groupName ) , e);
            }
        }

        dirty = false;
        return true;
    }


    @Override
    public String getCategory() {
        return groupName;
    }
}
