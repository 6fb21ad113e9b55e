/*
 * Represents the title column of an Organization data row as a sync entity keyed by the title
 * text. It is loaded from a cursor or copied from a TitleData and written back through a
 * RawContactEditor. It shares the Organization MIME type with ContactOrganization, and each class
 * writes only its own column. A changed title yields a new id, so isUpToDate is just the identity
 * check.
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
import contacts.TitleData;

import java.io.IOException;

public class ContactTitle extends ContactEntry implements TitleData {

    private String title;

    /**
     * A row without a title is rejected with an IOException even if it carries a job description.
     * One Organization row can therefore produce a title entity, a role entity, both or neither.
     */
    public ContactTitle(Cursor c) throws IOException {
        if (Organization.CONTENT_ITEM_TYPE.equals(c.getString(c.getColumnIndexOrThrow(Data.MIMETYPE)))) {
            rowId = c.getLong(c.getColumnIndex(Data._ID));
            title = c.getString(c.getColumnIndex(Organization.TITLE));
            if (TextUtils.isEmpty(title)) {
                throw new IOException("no title");
            }

        } else {
            throw new IOException("can not load contact");

        }
    }

    public ContactTitle(SyncEntity entry) throws Exception {
        super(entry);

    }

    @Override
    public boolean isSameEntity(SyncEntity entry) throws Exception{
        // same entry if it has the same type and the same sync key
        return isSameType(entry) && getId().equals(entry.getId());
    }

    @Override
    public void copyFrom(SyncEntity entry) {
        // The cast throws ClassCastException for an entry that is not TitleData.
        title = ((TitleData) entry).getTitle();
        dirty = true;
    }

    @Override
    protected boolean isSameType(SyncEntity entry) {
        return TitleData.class.isInstance(entry);
    }

    @Override
    public boolean isUpToDate(SyncEntity entry) throws Exception {
        return isSameEntity(entry);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getId() {
        return "org.dmfs.sync.entities.contacts.SyncTitle:" + title;
    }



    @Override
    public boolean queueOperation(RawContactEditor editor, SyncContext context) throws IOException {

        if (dirty || deleted) {
            if (deleted) {
                // Deletion blanks only TITLE, keeping the job description stored in the same row.
                ContentProviderOperation.Builder builder = editor.dataBuilder(rowId, Organization.CONTENT_ITEM_TYPE);
                builder.withValue(Organization.TITLE, "");
                editor.submit(builder);

                deleted = false;
            } else {
                ContentProviderOperation.Builder builder;
                // A rowId of -1 inserts a new Organization row, -2 is refused with an IOException,
                // and any other value updates that row id.
                if (rowId == -1) {
                    builder = editor.dataBuilderFor(Organization.CONTENT_ITEM_TYPE);
                }
                else if (rowId != -2) {
                    builder = editor.dataBuilder(rowId, Organization.CONTENT_ITEM_TYPE);
                } else {
                    throw new IOException("can not update new entry");
                }

                builder.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
                builder.withValue(Organization.TITLE, title);

                editor.submit(builder);
            }
            dirty = false;
            return true;
        }

        // False tells the caller that nothing was pending and no operation was queued.
        return false;

    }
}
