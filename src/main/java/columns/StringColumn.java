/*
 * Moves one String between the item map, under its key, and a database column, reporting whether a
 * write happened or a read changed the value.
 */
package columns;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.Map;

public class StringColumn implements ColumnMapper<String> {

    private db.column.ColumnMapper<String> column;
    private xml.CodecRegistry<String> key;

    public StringColumn(xml.CodecRegistry<String> key, db.column.ColumnMapper<String> column) {
        this.key = key;
        this.column = column;
    }

    @Override
    public boolean writeTo(Map<xml.CodecRegistry<?>, Object> items, ContentValues values) {
        // An absent key writes nothing and returns false; a key present with null still writes.
        if (!items.containsKey(key)) return false;
        column.write(values, (String) items.get(key));
        return true;
    }

    @Override
    public boolean readFrom(Cursor cursor, Map<xml.CodecRegistry<?>, Object> items) {
        String newValue = column.read(cursor);
        String oldValue = (String) items.put(key, newValue);
        // TextUtils.equals treats two nulls as equal, so null to null gives false, while null to
        // the empty string counts as a change.
        return !TextUtils.equals(oldValue, newValue);
    }
}
