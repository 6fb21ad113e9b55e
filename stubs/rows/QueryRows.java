// Stand-in for the content-provider library's QueryRows: the rows a cursor source gives for the given
// columns and selection (read through iterables.QueryIterable).
package rows;

import app.query.ColumnList;
import app.query.CursorLoader;
import app.query.Projection;
import iterables.DelegatingIterable;
import iterables.QueryIterable;

public final class QueryRows<T> extends DelegatingIterable<T>
{
    public QueryRows(CursorLoader<T> source, ColumnList<? super T> columns, Projection<? super T> selection)
    {
        super(new QueryIterable<>(source, columns, selection));
    }
}
