/*
 * Represents one related-name row (its name, type and custom label) as a sync entity whose id
 * includes the name. It is loaded from a cursor or copied from a RelatedNameSource and written
 * back through a RawContactEditor. Matching by id pairs relations with the same name, and
 * isUpToDate then compares type and label. queueOperation writes nothing while the
 * SyncAdapter.syncRelations switch is off.
 */
package app.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import app.draterix.sync.SyncAdapter;
import app.contacts.RawContactEditor;
import sync.SyncContext;
import model.SyncEntity;
import contacts.RelatedNameSource;

import java.io.IOException;

public class ContactRelation extends ContactEntry implements RelatedNameSource {

    private String name;
    private int type;
    private String label;

    public ContactRelation(Cursor c) throws IOException {
        if (Relation.CONTENT_ITEM_TYPE.equals(c.getString(c.getColumnIndexOrThrow(Data.MIMETYPE)))) {
            rowId = c.getLong(c.getColumnIndex(Data._ID));
            name = c.getString(c.getColumnIndex(Relation.NAME));
            type = c.getInt(c.getColumnIndex(Relation.TYPE));
            // The label column is read only for TYPE_CUSTOM. Other types keep a null label, so
            // isUpToDate compares null with the remote label for them.
            label = (type == Relation.TYPE_CUSTOM) ? c.getString(c.getColumnIndex(Relation.LABEL)) : null;

        } else {
            throw new IOException("can not load contact");

        }
    }

    public ContactRelation(SyncEntity entry) throws Exception {
        super(entry);

    }

    @Override
    public boolean isSameEntity(SyncEntity entry) throws Exception{
        // same entry if it has the same type and the same sync key
        return isSameType(entry) && getId().equals(entry.getId());
    }

    @Override
    public void copyFrom(SyncEntity entry) {
        // The cast throws ClassCastException for an entry that is not a RelatedNameSource.
        final RelatedNameSource relnames = (RelatedNameSource) entry;
        name = relnames.getName();
        type = relnames.getType();
        label = relnames.getLabel();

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
    protected boolean isSameType(SyncEntity entry) {
        return RelatedNameSource.class.isInstance(entry);
    }

    @Override
    public boolean isUpToDate(SyncEntity entry) throws Exception{
        // The name is already in the id, so only type and label remain to compare;
        // TextUtils.equals counts two null labels as equal.
        return isSameEntity(entry)  &&  type == ((RelatedNameSource) entry).getType() && TextUtils.equals(label, ((RelatedNameSource) entry).getLabel());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getId() {
        return "org.dmfs.sync.entities.contacts.SyncRelatedName:" + name;
    }

    @Override
    public boolean queueOperation(RawContactEditor editor, SyncContext context) throws IOException {
        // Returns before touching dirty or deleted, so pending changes stay flagged while relation
        // syncing is off.
        if(!SyncAdapter.syncRelations){
            return false;
        }
        if (dirty || deleted) {
            if (deleted) {
                // A deleted relation removes its data row rather than blanking its columns.
                editor.deleteData(rowId);
                deleted = false;
            } else {
                ContentProviderOperation.Builder builder;
                // A rowId of -1 inserts, -2 is refused with an IOException, and any other value
                // updates that row id.
                if (rowId == -1) {
                    builder = editor.createDataInsert();
                }
                else if (rowId != -2) {
                    builder = editor.createDataUpdate(rowId);
                } else {
                    throw new IOException("can not update new entry");
                }

                builder.withValue(Data.MIMETYPE, Relation.CONTENT_ITEM_TYPE);
                builder.withValue(Relation.NAME, name);
                builder.withValue(Relation.TYPE, type);
                builder.withValue(Relation.LABEL, label);

                editor.submit(builder);
            }
            dirty = false;
            return true;
        }

        // False tells the caller that nothing was pending.
        return false;
    }
}
