/*
 * Syncs only the phonetic given name held in a contact's StructuredName row. The cursor
 * constructor refuses rows without one, so a contact gets this entry only when that column has
 * text. getId is constant and isUpToDate compares the text. queueOperation writes nothing while
 * SyncAdapter.syncPhoneticNames is off. Otherwise a deleted entry is written as an empty string in
 * the same row, and an insert or update sets just the phonetic given name column.
 */
package app.contacts.entity;

import android.content.ContentProviderOperation.Builder;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import app.contacts.RawContactEditor;
import contacts.PhoneticFirstNameEntry;
import model.SyncEntity;
import sync.SyncContext;
import app.draterix.sync.SyncAdapter;

import java.io.IOException;

public class PhoneticFirstNameEntity extends ContactEntry implements PhoneticFirstNameEntry {

    private String phoneticFirstName;


    /**
     * The stored row id is that of the StructuredName row, which the phonetic middle and last name
     * entries also read.
     */
    public PhoneticFirstNameEntity(Cursor cursor) throws IOException {
        if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.Data.MIMETYPE)))) {
            rowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
            this.phoneticFirstName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME));
            // Null and "" both fail, so an empty column never produces an entry.
            if(TextUtils.isEmpty(this.phoneticFirstName))
            {
                throw new IOException("no phonetic first name");
            }
        }
        else {
            throw new IOException("can not load contact");
        }
    }

    public PhoneticFirstNameEntity(SyncEntity unbound) throws Exception {
        super(unbound);
    }

    @Override
    protected boolean isSameType(SyncEntity entity) {
        return entity instanceof PhoneticFirstNameEntry;
    }


    @Override
    public boolean isSameEntity(SyncEntity entity) throws Exception {
        return isSameType(entity) && getId().equals(entity.getId());
    }


    @Override
    public void copyFrom(SyncEntity entity) {
        // rowId is kept, so the update targets the row this entry was loaded from.
        phoneticFirstName = ((PhoneticFirstNameEntry) entity).getPhoneticFirstName();
        dirty = true;
    }


    @Override
    public String getPhoneticFirstName() {
        return phoneticFirstName;
    }


    @Override
    public boolean isUpToDate(SyncEntity entity) throws Exception {
        // TextUtils.equals makes two nulls equal.
        return isSameEntity(entity)
                && (TextUtils.equals(phoneticFirstName,
                ((PhoneticFirstNameEntry) entity).getPhoneticFirstName()));
    }


    @Override
    public String getId() {
        // Constant id: only one phonetic first name per contact is matched.
        return "org.dmfs.sync.entities.contacts.SyncPhoneticFirstName";
    }


    @Override
    public boolean queueOperation(RawContactEditor rawContact, SyncContext syncContext) throws IOException {

        // With phonetic names switched off, dirty and deleted stay set and the call reports that
        // no work was queued.
        if(SyncAdapter.syncPhoneticNames == false)
            return false;

        if(!dirty && !deleted)
            return false;

        if (deleted) {
            // the structured name row is kept, only the phonetic first name is cleared
            Builder builder = rawContact.dataBuilder(rowId, "StructuredName");
            // An empty string is written; on the next read the constructor's isEmpty check rejects
            // the row, so the entry does not come back.
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, "");
            rawContact.submit(builder);
            deleted = false;
        }
        else {
            Builder builder;
            // -1 starts a new StructuredName data builder, -2 is refused, and any other value
            // updates the existing row.
            if (rowId == -1L) {
                // insert
                builder = rawContact.dataBuilderFor("StructuredName");

            } else if (rowId == -2L) {
                throw new IOException("can not update new entry");
            } else {

                // update
                builder = rawContact.dataBuilder(rowId, "StructuredName");
            }

            // Only this column and the MIME type are set; the builder writes no other name column.
            builder.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, phoneticFirstName);
            rawContact.submit(builder);
        }

        // Reset after either path, so a repeat call without changes returns false.
        dirty = false;
        return true;
    }
}
