// Stand-in for the content-provider library's row set of a query: each iteration runs the query and
// yields one row per cursor row, with the row's values read into memory and an entity that refers to
// the row through the loader's query factory. Closing the iterator (or reaching the end) closes the
// cursor.
package iterables;

import android.database.Cursor;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import account.IdentityUriBuilder;
import app.query.CloseableIterator;
import app.query.ColumnList;
import app.query.CursorLoader;
import app.query.Projection;
import app.query.Row;
import app.query.RowSet;
import data.store.ValueStore;
import optionals.Absent;
import store.KeyValueStore;

public final class QueryIterable<T> implements RowSet<T>
{
    private final CursorLoader<T> loader;
    private final ColumnList<? super T> columns;
    private final Projection<? super T> selection;

    public QueryIterable(CursorLoader<T> loader, ColumnList<? super T> columns, Projection<? super T> selection)
    {
        this.loader = loader;
        this.columns = columns;
        this.selection = selection;
    }

    @Override
    public CloseableIterator<Row<T>> iterator()
    {
        final Cursor cursor;
        try
        {
            cursor = loader.query(IdentityUriBuilder.IDENTITY, columns, selection, Absent.<String>absent());
        }
        catch (RemoteException e)
        {
            throw new RuntimeException("Query failed", e);
        }
        return new CloseableIterator<Row<T>>()
        {
            @Override
            public boolean hasNext()
            {
                if (cursor.isClosed())
                {
                    return false;
                }
                if (cursor.getCount() > cursor.getPosition() + 1)
                {
                    return true;
                }
                cursor.close();
                return false;
            }

            @Override
            public Row<T> next()
            {
                if (!hasNext())
                {
                    throw new NoSuchElementException();
                }
                cursor.moveToNext();
                Map<String, String> values = new HashMap<>();
                Map<String, byte[]> binaries = new HashMap<>();
                for (int i = 0, n = cursor.getColumnCount(); i < n; i++)
                {
                    if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB)
                    {
                        binaries.put(cursor.getColumnName(i), cursor.getBlob(i));
                    }
                    else
                    {
                        values.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                return new ValueStore<>(loader.factory(), new KeyValueStore<T>(values, binaries));
            }

            @Override
            public void close()
            {
                cursor.close();
            }
        };
    }
}
