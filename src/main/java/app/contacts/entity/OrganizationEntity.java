/*
 * Syncs a contact's organization as one entry, made of its company and the value held in the
 * department column. The cursor constructor reads both from an Organization row. getId is
 * constant, so the contact's organization always matches the other side's organization entry, and
 * isUpToDate compares the two text fields. Unlike the other entries here, a deleted organization
 * is not removed: queueOperation blanks company and department in the existing row. Inserts and
 * updates go through the editor's MIME-type-aware builders and always set TYPE_WORK.
 */
package app.contacts.entity;

import android.content.ContentProviderOperation.Builder;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import app.contacts.RawContactEditor;
import contacts.OrganizationEntry;
import model.SyncEntity;
import sync.SyncContext;

import java.io.IOException;

public class OrganizationEntity extends ContactEntry implements OrganizationEntry {

    /**
     * The name of the company
     */
    private String organizationName;

    /**
     * Stored in the department column of the organization row
     */
    private String title;


    /**
     * This Constructor reads an OrganizationEntry from a contact provider cursor
     */
    public OrganizationEntity(Cursor cursor) throws IOException {
        // Rows of other MIME types are refused with an IOException, so the caller can try another
        // entry type.
        if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                .equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.Data.MIMETYPE))))
        {
            rowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
            organizationName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
            title = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
        }
        else {
            throw new IOException("can not load contact");
        }
    }

    public OrganizationEntity(SyncEntity entity) throws Exception {
        super(entity);
    }

    @Override
    protected boolean isSameType(SyncEntity entity) {
        return entity instanceof OrganizationEntry;
    }


    @Override
    public String getOrganizationName() {
        return organizationName;
    }


    @Override
    public boolean isSameEntity(SyncEntity entity) throws Exception {
        return isSameType(entity) && getId().equals(entity.getId());
    }


    @Override
    public void copyFrom(SyncEntity newEntity) {
        OrganizationEntry organizationEntry = (OrganizationEntry) newEntity;
        this.organizationName = organizationEntry.getOrganizationName();
        // The incoming department is stored in title, matching the column the cursor constructor
        // reads it from.
        this.title = organizationEntry.getDepartment();
        dirty = true;
    }


    @Override
    public String getDepartment() {
        return title;
    }


    @Override
    public boolean isUpToDate(SyncEntity entity) throws Exception {
        // Both fields are compared with TextUtils.equals, where two nulls count as equal: company
        // X with a null department matches company X with a null department, but not company X
        // with an empty one.
        if (isSameEntity(entity))
        {
            OrganizationEntry organizationEntry = ((OrganizationEntry) entity);
            if (
                TextUtils.equals(organizationName, organizationEntry.getOrganizationName())
                    && TextUtils.equals(title, organizationEntry.getDepartment()))
            {
                return true;
            }
        }
        return false;
    }


    @Override
    public String getId() {
        // Constant id: only one organization per contact can be matched.
        return "org.dmfs.sync.entities.contacts.SyncOrganization";
    }


    @Override
    public boolean queueOperation(RawContactEditor rawContact, SyncContext syncContext) throws IOException {
        // No operation unless the entry was changed or marked deleted; false tells the caller
        // nothing was queued.
        if(!dirty && !deleted)
            return false;

        if (deleted) {
            // the row is cleared instead of deleted
            Builder builder = rawContact.dataBuilder(rowId,
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

            // Empty strings rather than null are written; the row and its id stay in place.
            builder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, "")
                    .withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, "");
            rawContact.submit(builder);
            deleted = false;
        }
        else {
            Builder builder;
            // -1 means no row exists yet, so a fresh Organization builder is used.
            if (rowId == -1L) {
                // insert
                builder = rawContact.dataBuilderFor(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            }
            else if (rowId == -2L) {
                throw new IOException("can not update new entry");
            }
            else
            {
                // update
                builder = rawContact.dataBuilder(
                    rowId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            }

            // TYPE_WORK is always written, whatever type the row had before.
            builder.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, organizationName)
                    .withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, title)
                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
            rawContact.submit(builder);
        }

        // Cleared on every path that reaches here, so the next call without new changes returns
        // false.
        dirty = false;
        return true;
    }
}
