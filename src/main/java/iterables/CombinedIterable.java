/*
 * Iterates what a QueryIterable yields for the given loader and columns with an OrSelection built
 * with no arguments.
 */
package iterables;

import app.db.selection.OrSelection;
import app.query.ColumnList;
import app.query.CursorLoader;

public final class CombinedIterable<T> extends DelegatingIterable<T>
{
    public CombinedIterable(CursorLoader<T> loader, ColumnList<T> columns)
    {
        super(new QueryIterable<>(loader, columns, new OrSelection<>()));
    }
}
