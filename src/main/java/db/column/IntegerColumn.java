/*
 * Reads and writes an Integer column by name. The column index is looked up on every read, and the
 * result is always a boxed int, so a read never returns null.
 */
package db.column;

import android.content.ContentValues;
import android.database.Cursor;

public class IntegerColumn implements ColumnMapper<Integer> {
    private final String columnName;

    public IntegerColumn(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public Integer read(Cursor cursor) {
        return Integer.valueOf(cursor.getInt(cursor.getColumnIndex(this.columnName)));
    }

    @Override
    public void write(ContentValues values, Integer value) {
        values.put(this.columnName, value);
    }
}
