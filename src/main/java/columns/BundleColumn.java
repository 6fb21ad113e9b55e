package columns;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

/**
 * Stateful: writeTo merges into the bundle kept from the last readFrom, so one instance must not
 * be shared across rows.
 */
public class BundleColumn implements ColumnMapper<Map<xml.CodecRegistry<?>,Object>> {

    private final xml.CodecRegistry<Map<xml.CodecRegistry<?>,Object>> key;
    private final a7.a_2<t4.b_2> column;
    private final xml.CodecRegistry[] keys;
    /**
     * Stays null until a read yields a bundle or a write has values to store.
     */
    private t4.b_2 bundle;

    public BundleColumn(xml.CodecRegistry key, a7.d_2 column, xml.CodecRegistry... keys) {
        this.key = key;
        this.column = column;
        this.keys = keys;
    }

    @Override
    public boolean writeTo(Map<xml.CodecRegistry<?>, Object> items, ContentValues values) {
        k8.f_2 valueKeys = null;
        if (bundle != null)
            valueKeys = bundle.a(k8.h_2.k);

        if (valueKeys == null)
            valueKeys = new k8.f_2();

        xml.CodecRegistry itemKey;
        // Only listed keys present in items are merged. Existing entries for other keys are kept.
        for (xml.CodecRegistry key : keys) {
            itemKey = key;
            if (items.containsKey(itemKey)) {
                valueKeys.i(itemKey, items.get(key));
            }
        }


        Map valueMap = valueKeys.g();
        // A new bundle is created only when there is something to store.
        if (valueMap != null && valueMap.size() > 0) {
            if (bundle == null) {
                bundle = new t4.b_2();
            }
            bundle.c(k8.h_2.k, valueKeys);
        }
        // Written even when bundle is null, so the method always returns true.
        column.b(values, bundle);

        return true;
    }

    @Override
    public boolean readFrom(Cursor cursor, Map<xml.CodecRegistry<?>, Object> items) {
        bundle = column.a(cursor);
        t4.b_2 oldValue = (t4.b_2) items.put(key, bundle);
        return (bundle != null && oldValue == null) ||
               (oldValue != null && !oldValue.equals(bundle));
    }
}
