// Stand-in for a7.a_2, the content-provider library's typed column (shortened name): a reads the
// column's value from the cursor's current row, b puts a value into ContentValues.
package a7;

import android.content.ContentValues;
import android.database.Cursor;

public interface a_2<T>
{
    T a(Cursor cursor);

    void b(ContentValues values, T value);
}
