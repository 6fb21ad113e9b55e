/*
 * Two-way mapping between a keyed item map and one provider row, writing into ContentValues and
 * reading from a Cursor.
 */
package columns;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

public interface ColumnMapper<T> {

    boolean writeTo(Map<xml.CodecRegistry<?>, Object> items, ContentValues values);

    boolean readFrom(Cursor cursor, Map<xml.CodecRegistry<?>, Object> items);
}
