// Stand-in for x5.e_2, a shortened library class: the rows a cursor loader gives for a selection.
package x5;

import app.query.ColumnList;
import app.query.CursorLoader;
import app.query.Projection;
import iterables.DelegatingIterable;
import iterables.QueryIterable;

public final class e_2<T> extends DelegatingIterable<T>
{
    public e_2(CursorLoader<T> loader, ColumnList<? super T> columns, Projection<? super T> selection)
    {
        super(new QueryIterable<>(loader, columns, selection));
    }
}
