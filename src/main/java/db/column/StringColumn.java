/*
 * Reads and writes a String column by name, passing values through unchanged both ways and looking
 * up the column index on every read.
 */
package db.column;

import android.content.ContentValues;
import android.database.Cursor;

public class StringColumn implements ColumnMapper<String> {
    private final String columnName;

    public StringColumn(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public String read(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(this.columnName));
    }

    @Override
    public void write(ContentValues values, String value) {
        values.put(this.columnName, value);
    }
}
