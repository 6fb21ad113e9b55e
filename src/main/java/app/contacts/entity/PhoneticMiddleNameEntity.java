/*
 * Syncs only the phonetic middle name held in a contact's StructuredName row. The cursor
 * constructor refuses rows where that column is null or empty, so the entry exists only when there
 * is text. getId is constant and isUpToDate compares the text. queueOperation writes nothing while
 * SyncAdapter.syncPhoneticNames is off. Otherwise a deleted entry becomes an empty string in the
 * same row, and insert or update sets only the phonetic middle name column.
 */
package app.contacts.entity;

import android.content.ContentProviderOperation.Builder;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import app.contacts.RawContactEditor;
import contacts.PhoneticMiddleNameEntry;
import model.SyncEntity;
import sync.SyncContext;
import app.draterix.sync.SyncAdapter;

import java.io.IOException;

public class PhoneticMiddleNameEntity extends ContactEntry implements PhoneticMiddleNameEntry {

    private String phoneticMiddleName;


    /**
     * rowId is the StructuredName row id, the same row the phonetic first and last name entries
     * read.
     */
    public PhoneticMiddleNameEntity(Cursor cursor) throws IOException {
        if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.Data.MIMETYPE)))) {
            rowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
            this.phoneticMiddleName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME));
            // Both null and "" are refused, so an empty column yields no entry.
            if(TextUtils.isEmpty(this.phoneticMiddleName))
            {
                throw new IOException("no phonetic middle name");
            }
        }
        else {
            throw new IOException("can not load contact");
        }
    }

    public PhoneticMiddleNameEntity(SyncEntity unbound) throws Exception {
        super(unbound);
    }

    @Override
    protected boolean isSameType(SyncEntity entity) {
        return entity instanceof PhoneticMiddleNameEntry;
    }


    @Override
    public boolean isSameEntity(SyncEntity entity) throws Exception {
        return isSameType(entity) && getId().equals(entity.getId());
    }


    @Override
    public void copyFrom(SyncEntity entity) {
        // rowId is untouched, so the write targets the row this entry came from.
        phoneticMiddleName = ((PhoneticMiddleNameEntry) entity).getPhoneticMiddleName();
        dirty = true;
    }


    @Override
    public String getPhoneticMiddleName() {
        return phoneticMiddleName;
    }


    @Override
    public boolean isUpToDate(SyncEntity entity) throws Exception {
        // TextUtils.equals treats two nulls as equal.
        return isSameEntity(entity)
                && (TextUtils.equals(phoneticMiddleName,
                ((PhoneticMiddleNameEntry) entity).getPhoneticMiddleName()));
    }


    @Override
    public String getId() {
        // Constant id: only one phonetic middle name per contact can be matched.
        return "org.dmfs.sync.entities.contacts.SyncPhoneticMiddleName";
    }


    @Override
    public boolean queueOperation(RawContactEditor rawContact, SyncContext syncContext) throws IOException {

        // While phonetic names are off, dirty and deleted remain set and the call reports that no
        // work was queued.
        if(SyncAdapter.syncPhoneticNames == false)
            return false;

        if(!dirty && !deleted)
            return false;

        if (deleted) {
            // the structured name row is kept, only the phonetic middle name is cleared
            Builder builder = rawContact.dataBuilder(rowId, "StructuredName");

            // An empty string is written; the constructor's isEmpty check rejects it on reload, so
            // the entry does not reappear.
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, "");
            rawContact.submit(builder);
            deleted = false;
        }
        else {
            Builder builder;
            // -1 starts a new StructuredName builder, -2 is refused, and any other value updates
            // the existing row.
            if (rowId == -1L) {
                // insert
                builder = rawContact.dataBuilderFor("StructuredName");

            } else if (rowId == -2L) {
                throw new IOException("can not update new entry");
            } else {

                // update
                builder = rawContact.dataBuilder(rowId, "StructuredName");
            }

            // Only the MIME type and this column are set; the builder writes no other name column.
            builder.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, phoneticMiddleName);
            rawContact.submit(builder);
        }

        // Reset after either path, so a repeat call without changes returns false.
        dirty = false;
        return true;
    }
}
