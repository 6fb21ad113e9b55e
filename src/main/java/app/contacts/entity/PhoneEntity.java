/*
 * Syncs one phone number of a contact. The cursor constructor reads number and type from a Phone
 * row and keeps the label only for custom-typed numbers. Identity is the number itself through
 * getId, so isUpToDate only has to compare type and label after an id match; a changed number
 * looks like a new entry instead. queueOperation deletes the row, or inserts or updates it with
 * number, type and label, depending on the inherited deleted, dirty and rowId state.
 */
package app.contacts.entity;

import android.content.ContentProviderOperation.Builder;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import app.contacts.RawContactEditor;
import contacts.PhoneEntry;
import model.SyncEntity;
import sync.SyncContext;

import java.io.IOException;

public class PhoneEntity extends ContactEntry implements PhoneEntry {

    private String number;
    /**
     * Null after loading unless type is 0 (Phone.TYPE_CUSTOM); copyFrom takes whatever label the
     * source provides.
     */
    private String label;
    private int type;


    /**
     * This Constructor reads a phone number from the contact provider cursor,
     * it expects a cursor that points at the 'phone'-row in a joint data table
     */
    public PhoneEntity(Cursor cursor) throws IOException {
        // Rows of other MIME types are refused with an IOException.
        if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(RawContacts.Data.MIMETYPE))))
        {
            rowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
            number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
            type = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
            // the label is only read for custom types
            if(type == 0)
            {
                label = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
            }
            else
            {
                label = null;
            }
        }
        else {
            throw new IOException("can not load contact");
        }
    }


    public PhoneEntity(SyncEntity entity) throws Exception {
        super(entity);
    }


    @Override
    protected boolean isSameType(SyncEntity entity) {
        return entity instanceof PhoneEntry;
    }


    @Override
    public boolean isSameEntity(SyncEntity entity) throws Exception {
        return isSameType(entity) && getId().equals(entity.getId());
    }


    @Override
    public void copyFrom(SyncEntity entity) {
        PhoneEntry phoneEntry = (PhoneEntry) entity;
        // All three fields are taken; rowId is unchanged, so an existing row is updated.
        this.number = phoneEntry.getNumber();
        this.type = phoneEntry.getType();
        this.label = phoneEntry.getLabel();
        dirty = true;
    }


    @Override
    public int getType() {
        return type;
    }


    @Override
    public String getLabel() {
        return label;
    }


    @Override
    public boolean isUpToDate(SyncEntity entity) throws Exception {
        if (isSameEntity(entity))
        {
            PhoneEntry phoneEntry = (PhoneEntry) entity;
            // Example: with equal numbers, types 2 and 2 and labels null and null give true, while
            // types 2 and 1 give false.
            if (type == phoneEntry.getType() && TextUtils.equals(label, phoneEntry.getLabel()))
            {
                return true;
            }
        }
        return false;
    }


    @Override
    public String getId() {
        // The number text is used as is, so "+1 555" and "+1555" give different ids.
        return "org.dmfs.sync.entities.contacts.SyncPhone:" + number;
    }


    @Override
    public boolean queueOperation(RawContactEditor rawContact, SyncContext syncContext) throws IOException {
        // Nothing is queued unless the entry was changed or marked deleted.
        if(!dirty && !deleted)
            return false;

        if (deleted) {
            rawContact.deleteData(rowId);
            deleted = false;
        }
        else {
            Builder builder;
            // -1 inserts, -2 is refused, and any other value updates the row with that id.
            if (rowId == -1L) {
                // insert
                builder = rawContact.createDataInsert();

            } else if (rowId == -2L) {

                throw new IOException("can not update new entry");
            } else {
                // update
                builder = rawContact.createDataUpdate(rowId);
            }

            // The label is written for every type; after loading from the cursor it is null for
            // non-custom types.
            builder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, number)
                    .withValue(Phone.TYPE, type)
                    .withValue(Phone.LABEL, label);
            rawContact.submit(builder);
        }

        // Reset after submitting, so a repeat call queues nothing.
        dirty = false;
        return true;
    }


    @Override
    public String getNumber() {
        return number;
    }
}
