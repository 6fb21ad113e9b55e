/*
 * Represents the job description of an Organization data row as a sync entity keyed by that text.
 * It is loaded from a cursor or copied from an OrganizationData and written back through a
 * RawContactEditor. The role is part of getId, so a changed role makes a different entity rather
 * than an out-of-date one, and isUpToDate reduces to isSameEntity. queueOperation only acts when
 * the entity is dirty or deleted.
 */
package app.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import app.contacts.RawContactEditor;
import sync.SyncContext;
import model.SyncEntity;
import contacts.OrganizationData;

import java.io.IOException;

public class ContactOrganization extends ContactEntry implements OrganizationData {

    private String role;

    /**
     * Besides the MIME type check, a row with a null or empty job description is rejected with an
     * IOException, so a loaded entity always has a role.
     */
    public ContactOrganization(Cursor c) throws IOException {
        if (Organization.CONTENT_ITEM_TYPE.equals(c.getString(c.getColumnIndexOrThrow(Data.MIMETYPE)))) {
            rowId = c.getLong(c.getColumnIndex(Data._ID));
            role = c.getString(c.getColumnIndex(Organization.JOB_DESCRIPTION));
            if (TextUtils.isEmpty(role)) {
                throw new IOException("no role");
            }

        } else {
            throw new IOException("can not load contact");

        }
    }

    public ContactOrganization(SyncEntity entry) throws Exception {
        super(entry);

    }

    @Override
    public String getRole() {
        return role;
    }

    @Override
    public boolean isSameEntity(SyncEntity entry) throws Exception{
        // same entry if it has the same type and the same sync key
        return isSameType(entry) && getId().equals(entry.getId());
    }

    @Override
    public void copyFrom(SyncEntity entry) {
        // The cast throws ClassCastException for an entry that is not OrganizationData.
        role = ((OrganizationData) entry).getRole();
        dirty = true;
    }

    @Override
    protected boolean isSameType(SyncEntity entry) {
        return OrganizationData.class.isInstance(entry);
    }

    @Override
    public boolean isUpToDate(SyncEntity entry) throws Exception {
        return isSameEntity(entry);
    }

    @Override
    public String getId() {
        return "org.dmfs.sync.entities.contacts.SyncOrganization:" + role;
    }

    @Override
    public boolean queueOperation(RawContactEditor editor, SyncContext context) throws IOException {

        if (dirty || deleted) {
            // Deletion blanks only JOB_DESCRIPTION, leaving the other columns of the Organization
            // row in place, such as the title written by ContactTitle.
            if (deleted) {
                ContentProviderOperation.Builder builder = editor.dataBuilder(rowId, Organization.CONTENT_ITEM_TYPE);
                builder.withValue(Organization.JOB_DESCRIPTION, "");
                editor.submit(builder);

                deleted = false;
            } else {
                ContentProviderOperation.Builder builder;
                // A rowId of -1 inserts a new row, -2 is refused with an IOException, and any
                // other value updates that row id.
                if (rowId == -1) {
                    builder = editor.dataBuilderFor(Organization.CONTENT_ITEM_TYPE);
                }
                else if (rowId != -2) {
                    builder = editor.dataBuilder(rowId, Organization.CONTENT_ITEM_TYPE);
                } else {
                    throw new IOException("can not update new entry");
                }

                builder.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
                builder.withValue(Organization.JOB_DESCRIPTION, role);

                editor.submit(builder);
            }
            dirty = false;
            return true;
        }

        // False tells the caller that nothing was pending and no operation was queued.
        return false;
    }
}
