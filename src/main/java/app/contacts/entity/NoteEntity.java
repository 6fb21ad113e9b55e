/*
 * Syncs the free-text note of a contact. getId returns a constant, so a contact's note always
 * matches the other side's note as the same entity, and isUpToDate then decides by comparing the
 * note text. When the text differs, copyFrom takes it and sets dirty. queueOperation then writes
 * it into the existing row or a new one, or deletes the row when the entry is marked deleted.
 */
package app.contacts.entity;

import android.content.ContentProviderOperation.Builder;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import app.contacts.RawContactEditor;
import contacts.NoteEntry;
import model.SyncEntity;
import sync.SyncContext;

import java.io.IOException;

public class NoteEntity extends ContactEntry implements NoteEntry {

    private String note;

    /**
     * This Constructor reads a note row from the contact provider cursor,
     * it expects a cursor that points at the 'note'-row in a joint data table
     */
    public NoteEntity(Cursor cursor) throws IOException {
        // Rows of any other MIME type are refused with an IOException.
        if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.Data.MIMETYPE))))
        {
            rowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
            note = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
        }
        else {
            throw new IOException("can not load contact");
        }
    }


    public NoteEntity(SyncEntity entity) throws Exception {
        super(entity);
    }


    @Override
    protected boolean isSameType(SyncEntity entity) {
        return entity instanceof NoteEntry;
    }


    @Override
    public boolean isSameEntity(SyncEntity entity) throws Exception {
        return isSameType(entity) && getId().equals(entity.getId());
    }


    @Override
    public void copyFrom(SyncEntity newEntity) {
        this.note = ((NoteEntry) newEntity).getNote();
        dirty = true;
    }


    @Override
    public boolean isUpToDate(SyncEntity entity) throws Exception {
        // TextUtils.equals treats two nulls as equal, but null and "" as different.
        return isSameEntity(entity)
            && (TextUtils.equals(note, ((NoteEntry) entity).getNote()));
    }


    @Override
    public String getId() {
        // There is no value part, so only one note per contact can be matched; a second note would
        // carry the same id.
        return "org.dmfs.sync.entities.contacts.SyncNote";
    }


    @Override
    public boolean queueOperation(RawContactEditor rawContact, SyncContext syncContext) throws IOException {
        // Nothing is queued unless the entry is dirty or deleted.
        if(!dirty && !deleted)
            return false;

        if (deleted) {
            rawContact.deleteData(rowId);
            deleted = false;
        }
        else {
            Builder builder;
            // -1 inserts, -2 is refused, and any other value is the data row id to update.
            if (rowId == -1L) {
                // insert
                builder = rawContact.createDataInsert();

            } else if (rowId == -2L) {

                throw new IOException("can not update new entry");
            } else {
                // update
                builder = rawContact.createDataUpdate(rowId);
            }

            builder.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Note.NOTE, note);
            rawContact.submit(builder);
        }

        // Reset after submitting, so a later call without changes returns false.
        dirty = false;
        return true;
    }


    @Override
    public String getNote() {
        return note;
    }
}
