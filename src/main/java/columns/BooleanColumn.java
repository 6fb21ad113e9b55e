/*
 * Moves one Boolean between the item map, under its key, and a database column, reporting whether
 * a write happened or a read changed the stored value.
 */
package columns;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

public class BooleanColumn implements ColumnMapper<Boolean> {

    private db.column.ColumnMapper<Boolean> column;
    private xml.CodecRegistry<Boolean> key;

    public BooleanColumn(xml.CodecRegistry<Boolean> key, db.column.ColumnMapper<Boolean> column) {
        this.key = key;
        this.column = column;
    }

    @Override
    public boolean writeTo(Map<xml.CodecRegistry<?>, Object> items, ContentValues values) {
        // An absent key writes nothing and returns false; a key present with a null value still
        // writes null and returns true.
        if (!items.containsKey(key)) return false;
        column.write(values, (Boolean) items.get(key));
        return true;
    }

    @Override
    public boolean readFrom(Cursor cursor, Map<xml.CodecRegistry<?>, Object> items) {
        Boolean newValue = column.read(cursor);
        Boolean oldValue = (Boolean) items.put(key, newValue);
        // Change check, traced: null to true gives true, true to true gives false, true to null
        // gives true, null to null gives false.
        return (newValue != null && oldValue == null) ||
                (oldValue != null && !oldValue.equals(newValue));
    }
}
