/*
 * Mirrors one structured-name data row of a raw contact as a sync entity. It loads the five name
 * parts from a cursor or copies them from another StructuredNameData, then writes them back
 * through a RawContactEditor. getId returns a fixed key, so any two name entities match in
 * isSameEntity, and each contact is treated as having a single name. isUpToDate therefore decides
 * by comparing all five parts. copyFrom marks the entity dirty, and queueOperation submits one
 * insert, update or blanking operation.
 */
package app.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import app.contacts.RawContactEditor;
import sync.SyncContext;
import model.SyncEntity;
import contacts.StructuredNameData;

import java.io.IOException;

public class ContactName extends ContactEntry implements StructuredNameData {

    private String givenName;
    private String familyName;
    private String middleName;
    private String suffix;
    private String prefix;

    /**
     * Any row whose MIME type is not the structured-name type is rejected with an IOException, so
     * a name is never built from another kind of data. The name columns themselves may each be
     * null.
     */
    public ContactName(Cursor c) throws IOException {
        if (StructuredName.CONTENT_ITEM_TYPE.equals(c.getString(c.getColumnIndexOrThrow(Data.MIMETYPE)))) {
            rowId = c.getLong(c.getColumnIndex(Data._ID));
            givenName = c.getString(c.getColumnIndex(StructuredName.GIVEN_NAME));
            familyName = c.getString(c.getColumnIndex(StructuredName.FAMILY_NAME));
            middleName = c.getString(c.getColumnIndex(StructuredName.MIDDLE_NAME));
            suffix = c.getString(c.getColumnIndex(StructuredName.SUFFIX));
            prefix = c.getString(c.getColumnIndex(StructuredName.PREFIX));

        } else {
            throw new IOException("can not load contact");

        }
    }

    public ContactName(SyncEntity entry) throws Exception {
        super(entry);

    }

    @Override
    public String getGivenName() {
        return givenName;
    }

    @Override
    public boolean isSameEntity(SyncEntity entry) throws Exception{
        // same entry if it has the same type and the same sync key
        return isSameType(entry) && getId().equals(entry.getId());
    }

    @Override
    public void copyFrom(SyncEntity entry) {
        // The cast throws ClassCastException for an entry that is not StructuredNameData;
        // isSameType tests exactly that interface.
        final StructuredNameData name = (StructuredNameData) entry;
        givenName = name.getGivenName();
        familyName = name.getFamilyName();
        middleName = name.getMiddleName();
        suffix = name.getSuffix();
        prefix = name.getPrefix();

        // Flags the copied values for writing; queueOperation resets the flag after submitting.
        dirty = true;
    }

    @Override
    public boolean isUpToDate(SyncEntity entry) throws Exception{
         // TextUtils.equals treats two nulls as equal, so a part missing on both sides does not
         // count as a change.
         return isSameEntity(entry) && TextUtils.equals(givenName, ((StructuredNameData) entry).getGivenName())
                && TextUtils.equals(familyName, ((StructuredNameData) entry).getFamilyName())
                && TextUtils.equals(middleName, ((StructuredNameData) entry).getMiddleName())
                && TextUtils.equals(suffix, ((StructuredNameData) entry).getSuffix())
                && TextUtils.equals(prefix, ((StructuredNameData) entry).getPrefix());
    }

    @Override
    protected boolean isSameType(SyncEntity entry) {
        return StructuredNameData.class.isInstance(entry);
    }

    @Override
    public String getId() {
        // The key holds no field value, so two name entities always share an id and matching by
        // identity reduces to the type check.
        return "org.dmfs.sync.entities.SyncStructuredName";
    }


    @Override
    public String getFamilyName() {
        return familyName;
    }

    @Override
    public String getSuffix() {
        return suffix;
    }

    @Override
    public String getMiddleName() {
        return middleName;
    }


    @Override
    public String getPrefix() {
        return prefix;
    }


    @Override
    public boolean queueOperation(RawContactEditor editor, SyncContext context) throws IOException {
        // A deleted name is not removed. Its row is kept and every part is overwritten with an
        // empty string, then the deleted flag is cleared so later calls write the normal values.
        if (deleted) {
            ContentProviderOperation.Builder builder = editor.dataBuilder(rowId, "StructuredName");
            builder.withValue(StructuredName.GIVEN_NAME, "");
            builder.withValue(StructuredName.FAMILY_NAME, "");
            builder.withValue(StructuredName.MIDDLE_NAME, "");
            builder.withValue(StructuredName.PREFIX, "");
            builder.withValue(StructuredName.SUFFIX, "");

            editor.submit(builder);
            deleted = false;
        } else {
            ContentProviderOperation.Builder builder;
            // A rowId of -1 means no stored row yet, so an insert builder is created. A rowId of
            // -2 is refused with an IOException, and any other value is the Data row id to update.
            if (rowId == -1) {
                builder = editor.dataBuilderFor("StructuredName");
            } else if (rowId != -2) {
                builder = editor.dataBuilder(rowId, "StructuredName");
            } else {
                throw new IOException("can not update new entry");
            }

            builder.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            builder.withValue(StructuredName.GIVEN_NAME, givenName);
            builder.withValue(StructuredName.FAMILY_NAME, familyName);
            builder.withValue(StructuredName.MIDDLE_NAME, middleName);
            builder.withValue(StructuredName.PREFIX, prefix);
            builder.withValue(StructuredName.SUFFIX, suffix);

            editor.submit(builder);
        }
        // The dirty flag is not tested first, so every call submits an operation and returns true.
        dirty = false;
        return true;

    }
}
