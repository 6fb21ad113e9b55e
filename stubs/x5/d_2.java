// Stand-in for x5.d_2, a shortened library class: a row set that reads the given rows once, on first
// use, and gives them again from memory on every later iteration.
package x5;

import java.util.ArrayList;
import java.util.List;

import app.query.CloseableIterator;
import app.query.Row;
import app.query.RowSet;
import provider.cursor.IteratorAdapter;

public final class d_2<T> implements RowSet<T>
{
    private final RowSet<T> rows;
    private List<Row<T>> cache;

    public d_2(RowSet<T> rows)
    {
        this.rows = rows;
    }

    @Override
    public synchronized CloseableIterator<Row<T>> iterator()
    {
        if (cache == null)
        {
            List<Row<T>> list = new ArrayList<>();
            try (CloseableIterator<Row<T>> it = rows.iterator())
            {
                while (it.hasNext())
                {
                    list.add(it.next());
                }
            }
            catch (java.io.IOException e)
            {
                throw new RuntimeException(e);
            }
            cache = list;
        }
        return new IteratorAdapter<>(cache.iterator());
    }
}
