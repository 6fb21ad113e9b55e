/*
 * Moves one Integer between the item map, under its key, and a database column, reporting whether
 * a write happened or a read changed the stored value.
 */
package columns;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

public class IntegerColumn implements ColumnMapper<Integer> {

    private db.column.ColumnMapper<Integer> column;
    private xml.CodecRegistry<Integer> key;

    public IntegerColumn(xml.CodecRegistry<Integer> key, db.column.ColumnMapper<Integer> column) {
        this.key = key;
        this.column = column;
    }

    @Override
    public boolean writeTo(Map<xml.CodecRegistry<?>, Object> items, ContentValues values) {
        // An absent key writes nothing and returns false; a key present with a null value still
        // writes null and returns true.
        if (!items.containsKey(key)) return false;
        column.write(values, (Integer) items.get(key));
        return true;
    }

    @Override
    public boolean readFrom(Cursor cursor, Map<xml.CodecRegistry<?>, Object> items) {
        Integer newValue = column.read(cursor);
        Integer oldValue = (Integer) items.put(key, newValue);
        // Change check, traced: null to 5 gives true, 5 to 5 gives false, 5 to 7 gives true, 5 to
        // null gives true, null to null gives false.
        return (newValue != null && oldValue == null) ||
                (oldValue != null && !oldValue.equals(newValue));
    }
}
