// Stand-in for x5.a_2, a shortened library class: all rows a cursor source gives, with the given
// columns (read through iterables.QueryIterable). Closing the iterator closes the cursor.
package x5;

import java.io.IOException;

import app.db.selection.OrSelection;
import app.query.CloseableIterator;
import app.query.ColumnList;
import app.query.ColumnValues;
import app.query.CursorLoader;
import app.query.Entity;
import app.query.Row;
import app.query.j_2;
import app.query.k_2;
import iterables.QueryIterable;

public final class a_2<T> implements j_2<T>
{
    private final QueryIterable<T> rows;


    public a_2(CursorLoader<T> source, ColumnList<? super T> columns)
    {
        // a selection of no parts matches every row
        this.rows = new QueryIterable<T>(source, columns, new OrSelection<T>());
    }


    @Override
    public m5.a_2<k_2<T>> iterator()
    {
        final CloseableIterator<Row<T>> iterator = rows.iterator();
        return new m5.a_2<k_2<T>>()
        {
            @Override
            public boolean hasNext()
            {
                return iterator.hasNext();
            }


            @Override
            public k_2<T> next()
            {
                final Row<T> row = iterator.next();
                return new k_2<T>()
                {
                    @Override
                    public ColumnValues<T> values()
                    {
                        return row.values();
                    }


                    @Override
                    public Entity<T> entity()
                    {
                        return row.entity();
                    }
                };
            }


            @Override
            public void close() throws IOException
            {
                iterator.close();
            }
        };
    }
}
