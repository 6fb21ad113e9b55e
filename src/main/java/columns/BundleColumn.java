/*
 * Keeps a blob-backed SyncKeyValueStore whose PENDING_OPERATIONS entry collects the chosen item
 * values, so they travel in one column. readFrom caches the row's store in the bundle field and
 * writeTo merges into that cached store, so a row should be read before it is written; the field
 * carries over between rows handled by the same instance.
 */
package columns;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

public class BundleColumn implements ColumnMapper<Map<xml.CodecRegistry<?>,Object>> {

    private final xml.CodecRegistry<Map<xml.CodecRegistry<?>,Object>> key;
    private final db.column.ColumnMapper<dav.sync.SyncKeyValueStore> column;
    private final xml.CodecRegistry[] keys;
    /**
     * Store from the last readFrom, or one created by writeTo; null before either runs.
     */
    private dav.sync.SyncKeyValueStore bundle;

    public BundleColumn(xml.CodecRegistry key, db.column.BlobColumn column, xml.CodecRegistry... keys) {
        this.key = key;
        this.column = column;
        this.keys = keys;
    }

    @Override
    public boolean writeTo(Map<xml.CodecRegistry<?>, Object> items, ContentValues values) {
        Map<xml.CodecRegistry<?>, Object> valueKeys = null;
        if (bundle != null)
            valueKeys = bundle.get(dav.sync.SyncKeys.PENDING_OPERATIONS);

        if (valueKeys == null)
            valueKeys = new java.util.HashMap<xml.CodecRegistry<?>, Object>();

        xml.CodecRegistry itemKey;
        for (xml.CodecRegistry key : keys) {
            itemKey = key;
            if (items.containsKey(itemKey)) {
                valueKeys.put(itemKey, items.get(key));
            }
        }


        Map valueMap = valueKeys;
        // Example: keys A and B, items holding only A=1 and no cached store: the new map {A=1}
        // goes into a fresh store. With no matching items and no cache, null is written.
        if (valueMap != null && valueMap.size() > 0) {
            if (bundle == null) {
                bundle = new dav.sync.SyncKeyValueStore();
            }
            bundle.put(dav.sync.SyncKeys.PENDING_OPERATIONS, valueKeys);
        }
        column.write(values, bundle);

        return true;
    }

    @Override
    public boolean readFrom(Cursor cursor, Map<xml.CodecRegistry<?>, Object> items) {
        bundle = column.read(cursor);
        dav.sync.SyncKeyValueStore oldValue = (dav.sync.SyncKeyValueStore) items.put(key, bundle);
        return (bundle != null && oldValue == null) ||
               (oldValue != null && !oldValue.equals(bundle));
    }
}
