// Stand-in for p7.c_2, a shortened library class: the rows a cursor loader gives for a selection.
package p7;

import app.query.ColumnList;
import app.query.CursorLoader;
import app.query.Projection;
import iterables.DelegatingIterable;
import iterables.QueryIterable;

public final class c_2<T> extends DelegatingIterable<T>
{
    public c_2(CursorLoader<T> loader, ColumnList<? super T> columns, Projection<? super T> selection)
    {
        super(new QueryIterable<>(loader, columns, selection));
    }
}
