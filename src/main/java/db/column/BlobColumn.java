/*
 * Maps a nullable blob column to and from a SyncKeyValueStore. Both directions use the
 * CodecRegistry.DEFAULT codecs, and the compression flag is fixed at construction and applied only
 * on write.
 */
package db.column;

import android.content.ContentValues;
import android.database.Cursor;

import xml.CodecRegistry;
import dav.sync.SyncKeyValueStore;

import java.io.IOException;

public class BlobColumn implements ColumnMapper<SyncKeyValueStore> {
    private final boolean compressed;
    private final String columnName;

    public BlobColumn(String columnName, boolean compressed) {
        this.compressed = compressed;
        this.columnName = columnName;
    }

    @Override
    public SyncKeyValueStore read(Cursor cursor) {
        // A SQL NULL reads as null, and so does a blob that fails to deserialize, because the
        // IOException is only printed.
        try {
            int index = cursor.getColumnIndex(this.columnName);
            if (!cursor.isNull(index)) {
                SyncKeyValueStore bundle = new SyncKeyValueStore();
                bundle.deserialize(CodecRegistry.DEFAULT, cursor.getBlob(index));
                return bundle;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void write(ContentValues values, SyncKeyValueStore value) {
        byte[] blob = null;
        try {
            String str = this.columnName;
            // A null or empty store is written as a null blob, so reading it back gives null
            // rather than an empty store.
            if (!(value == null || value.size() == 0)) {
                blob = value.serialize(CodecRegistry.DEFAULT, this.compressed);
            }
            values.put(str, blob);
        } catch (IOException e) {
            // A serialisation failure is rethrown unchecked because write declares no IOException.
            throw new RuntimeException(e);
        }
    }
}
