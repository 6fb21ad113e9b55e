/*
 * Converts one typed value between a Cursor row and ContentValues.
 */
package db.column;

import android.content.ContentValues;
import android.database.Cursor;

public interface ColumnMapper<T> {
    void write(ContentValues values, T value);

    T read(Cursor cursor);
}
