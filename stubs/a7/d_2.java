// Stand-in for a7.d_2, the content-provider library's bundle column (shortened name): stores a property
// bundle (t4.b_2) as a blob, or NULL for no bundle.
package a7;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import java.util.HashMap;

import t4.b_2;

public final class d_2 implements a_2<b_2>
{
    private final String column;

    public d_2(String column)
    {
        this.column = column;
    }

    @Override
    public b_2 a(Cursor cursor)
    {
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index))
        {
            return null;
        }
        byte[] blob = cursor.getBlob(index);
        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.unmarshall(blob, 0, blob.length);
            parcel.setDataPosition(0);
            HashMap<String, Object> map = new HashMap<String, Object>();
            parcel.readMap(map, getClass().getClassLoader());
            return new b_2(map);
        }
        finally
        {
            parcel.recycle();
        }
    }

    @Override
    public void b(ContentValues values, b_2 value)
    {
        if (value == null)
        {
            values.putNull(column);
            return;
        }
        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.writeMap(value.asMap());
            values.put(column, parcel.marshall());
        }
        finally
        {
            parcel.recycle();
        }
    }
}
