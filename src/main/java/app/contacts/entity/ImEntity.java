/*
 * Represents one instant-messaging handle or SIP address of a contact as a single sync entry. The
 * cursor constructor accepts either an Im row or a SipAddress row, and a SIP row is marked by
 * setting protocol to -2. queueOperation checks that same marker to write the entry back as a
 * SipAddress row instead of an Im row. Identity is built in getId from protocol and handle, while
 * isUpToDate also compares type and custom protocol. Writes happen only when SyncAdapter.syncIm is
 * set and the entry is dirty or deleted.
 */
package app.contacts.entity;

import android.content.ContentProviderOperation.Builder;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import app.contacts.RawContactEditor;
import contacts.ImEntry;
import logging.Logger;
import model.SyncEntity;
import sync.SyncContext;
import app.draterix.sync.SyncAdapter;

import java.io.IOException;

public class ImEntity extends ContactEntry implements ImEntry {

    private String handle;
    /**
     * For Im rows, the custom protocol name; for SIP entries it is written to the label column,
     * and it is null right after loading a SIP row.
     */
    private String customProtocol;
    private int type;
    /**
     * An Im protocol constant, or -2 for a SIP address.
     */
    private int protocol;


    /**
     * This Constructor reads an IM Entry from a contact provider cursor
     */
    public ImEntity(Cursor cursor) throws IOException {
        if(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.Data.MIMETYPE)))) {
            rowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
            this.handle = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA1));
            this.type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA2));
            this.protocol = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
            this.customProtocol = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL));
        }
        else if(ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.Data.MIMETYPE)))) {
            rowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
            // SIP rows have no protocol column, so handle and type come from the SipAddress
            // columns instead.
            this.handle = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS));
            this.type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.TYPE));
            // protocol -2 marks a SIP address
            this.protocol = -2;
            this.customProtocol = null;
            Logger.debug("org.dmfs.contacts.entity.ContactIm", "loaded sip " + handle  + " " + type );
        }
        else {
            // Any other MIME type is refused so the caller can try a different entry type for this
            // row.
            throw new IOException("can not load contact im");
        }
    }

    public ImEntity(SyncEntity entity) throws Exception {
        super(entity);
    }

    @Override
    public int getProtocolId() {
        return this.protocol;
    }

    @Override
    protected boolean isSameType(SyncEntity entity) {
        return entity instanceof ImEntry;
    }


    @Override
    public boolean isSameEntity(SyncEntity entity) throws Exception {
        return isSameType(entity) && getId().equals(entity.getId());
    }


    @Override
    public void copyFrom(SyncEntity entity) {
        // All four fields are copied, including protocol, so an incoming entry with protocol -2 is
        // written back as a SIP address.
        ImEntry imEntry = (ImEntry) entity;

        this.handle = imEntry.getHandle();
        this.type = imEntry.getType();
        this.protocol = imEntry.getProtocolId();
        this.customProtocol = imEntry.getServiceType();
        dirty = true;
    }


    @Override
    public String getHandle() {
        return handle;
    }


    @Override
    public String getServiceType() {
        return customProtocol;
    }


    @Override
    public int getType() {
        return type;
    }


    @Override
    public boolean isUpToDate(SyncEntity entity) throws Exception {
        // Handle and protocol are already part of the id, so after an id match only type and
        // custom protocol can still differ; TextUtils.equals counts two nulls as equal.
        if (isSameEntity(entity))
        {
            ImEntry ce2 = (ImEntry) entity;
            if (type == ce2.getType()
                    && TextUtils.equals(customProtocol, ce2.getServiceType()))
            {
                return true;
            }
        }
        return false;
    }


    @Override
    public String getId() {
        // Custom protocols (PROTOCOL_CUSTOM, -1) contribute their name, all others their number,
        // with no separator after the prefix. Protocol 5 with handle a@b gives prefix + "5:a@b",
        // custom protocol xyz gives prefix + "xyz:a@b", and a SIP address gives prefix + "-2:" +
        // handle.
        return "org.dmfs.sync.entities.contacts.SyncIM" + (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM ? customProtocol : protocol) + ":" + handle;
    }


    @Override
    public boolean queueOperation(RawContactEditor rawContact, SyncContext syncContext) throws IOException {

        // With IM sync switched off, nothing is written and dirty and deleted are left untouched,
        // so pending changes stay pending for a later call.
        if(SyncAdapter.syncIm == false)
            return false;

        if(!dirty && !deleted)
            return false;

        if (deleted) {
            rawContact.deleteData(rowId);
            deleted = false;
        }
        else {
            Builder builder;
            // -1 inserts a new row, -2 is refused with an IOException, and any other id updates
            // that row.
            if (rowId == -1L) {
                // insert
                builder = rawContact.createDataInsert();

            } else if (rowId == -2L) {

                throw new IOException("can not update new entry");
            } else {
                // update
                builder = rawContact.createDataUpdate(rowId);
            }

            if (protocol == -2) {
                // SIP addresses are stored in their own data row, the custom protocol goes to the label column
                builder.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, handle)
                        .withValue(ContactsContract.CommonDataKinds.SipAddress.TYPE, type)
                        .withValue(ContactsContract.CommonDataKinds.SipAddress.LABEL, customProtocol);
            } else {

                // Regular IM handles are written with their protocol number and, for custom
                // protocols, the protocol name.
                builder.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Im.DATA1, handle)
                        .withValue(ContactsContract.CommonDataKinds.Im.DATA2, type)
                        .withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, protocol)
                        .withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, customProtocol);
            }

            rawContact.submit(builder);
        }

        // Cleared on both the delete and write paths, so the next call without new changes returns
        // false.
        dirty = false;
        return true;
    }
}
