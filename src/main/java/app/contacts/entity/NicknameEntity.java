/*
 * Syncs a contact's default-type nickname as a single entry. The cursor constructor accepts only
 * Nickname rows of TYPE_DEFAULT and rejects all others with an IOException. Because getId embeds
 * the nickname text, a changed nickname shows up as a different entity rather than an out-of-date
 * one, so isUpToDate needs nothing beyond isSameEntity. queueOperation deletes, inserts or updates
 * the row according to the inherited dirty, deleted and rowId state.
 */
package app.contacts.entity;

import android.content.ContentProviderOperation.Builder;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;

import app.contacts.RawContactEditor;
import contacts.NicknameEntry;
import model.SyncEntity;
import sync.SyncContext;

import java.io.IOException;

public class NicknameEntity extends ContactEntry implements NicknameEntry {

    private String nickname;


    /**
     * This Constructor reads a nickname row from the contact provider cursor,
     * it expects a cursor that points at the 'Nickname'-row in a joint data table
     */
    public NicknameEntity(Cursor cursor) throws IOException {
        if (ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.Data.MIMETYPE))))
        {
            // Nicknames of other types, such as maiden name or initials, are not handled by this
            // entry and are refused.
            if(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.TYPE)) != ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT)
                throw new IOException("Type is not Nickname");

            rowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
            nickname = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
        }
        else {
            throw new IOException("can not load contact");
        }
    }


    public NicknameEntity(SyncEntity entity) throws Exception {
        super(entity);
    }


    @Override
    protected boolean isSameType(SyncEntity entity) {
        return entity instanceof NicknameEntry;
    }


    @Override
    public boolean isSameEntity(SyncEntity entity) throws Exception {
        return isSameType(entity) && getId().equals(entity.getId());
    }


    @Override
    public void copyFrom(SyncEntity newEntity) {
        // Only the text changes; rowId is kept, so an existing row is updated rather than
        // duplicated.
        this.nickname = ((NicknameEntry) newEntity).getNickname();
        dirty = true;
    }


    @Override
    public boolean isUpToDate(SyncEntity entity) throws Exception {
        return isSameEntity(entity);
    }


    @Override
    public String getId() {
        // For nickname Bob the id is the prefix followed by Bob; a null nickname yields the text
        // "null".
        return "org.dmfs.sync.entities.contacts.SyncNickname:" + nickname;
    }


    @Override
    public boolean queueOperation(RawContactEditor rawContact, SyncContext syncContext) throws IOException {

        // Returns false when nothing changed, so the caller can tell whether an operation was
        // queued.
        if(!dirty && !deleted)
            return false;

        if (deleted) {
            rawContact.deleteData(rowId);
            deleted = false;
        }
        else {
            Builder builder;
            // -1 marks a row still to be inserted; -2 cannot be written and aborts with an
            // IOException.
            if (rowId == -1L) {
                // insert
                builder = rawContact.createDataInsert();

            } else if (rowId == -2L) {

                throw new IOException("can not update new entry");
            } else {
                // update
                builder = rawContact.createDataUpdate(rowId);
            }

            builder.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Nickname.NAME, nickname)
                    .withValue(ContactsContract.CommonDataKinds.Nickname.TYPE, ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT);
            rawContact.submit(builder);
        }

        // Reset after the operation is submitted, so repeated calls queue nothing more.
        dirty = false;
        return true;
    }


    @Override
    public String getNickname() {
        return nickname;
    }
}
