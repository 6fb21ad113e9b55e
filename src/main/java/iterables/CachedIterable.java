/*
 * Wraps a RowSet so its rows are read into a list held by a CachedValue, and each iterator walks
 * that in-memory list instead of the source.
 */
package iterables;

import app.query.CloseableIterator;
import app.query.Row;
import app.query.RowSet;
import provider.cursor.IteratorAdapter;

import caching.CachedValue;
import suppliers.ComputedValue;
import single.ValueSource;

import java.util.LinkedList;
import java.util.List;

public final class CachedIterable<T> implements RowSet<T>
{
    private final ValueSource<Iterable<Row<T>>> lazyItems;


    public CachedIterable(RowSet<T> rows)
    {
        // read all rows once and keep them in memory
        this.lazyItems = new CachedValue<>(new ComputedValue<Iterable<Row<T>>>(() ->
        {
            // Try-with-resources closes the source iterator once all rows are copied, even if
            // reading fails.
            try (CloseableIterator<Row<T>> items = rows.iterator())
            {
                List<Row<T>> list = new LinkedList<Row<T>>();
                while (items.hasNext())
                    list.add(items.next());
                return list;
            }
        }));
    }


    @Override
    public CloseableIterator<Row<T>> iterator()
    {
        // Each call wraps a fresh iterator over the stored list in an IteratorAdapter.
        return new IteratorAdapter<>(lazyItems.value().iterator());
    }
}
