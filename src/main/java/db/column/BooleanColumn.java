/*
 * Maps a Boolean to an integer column, looked up by name.
 */
package db.column;

import android.content.ContentValues;
import android.database.Cursor;

public class BooleanColumn implements ColumnMapper<Boolean> {
    private final String columnName;

    public BooleanColumn(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public Boolean read(Cursor cursor) {
        int i = 0;
        int columnIndex = cursor.getColumnIndex(this.columnName);
        // Any positive stored value reads as true, and zero or a negative value reads as false: 2
        // gives true, -1 gives false.
        if (cursor.getInt(columnIndex) > 0) {
            i = 1;
        }
        return Boolean.valueOf(i != 0);
    }

    @Override
    public void write(ContentValues values, Boolean value) {
        // Stored as the strings "1" and "0"; a null value throws when it is unboxed.
        values.put(this.columnName, value.booleanValue() ? "1" : "0");
    }
}
