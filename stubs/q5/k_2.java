// Stand-in for q5.k_2, a shortened library class: the selection of rows whose column value is one of
// the given values, or one of the "_id"s of the given rows (app.db.selection.InSelection).
package q5;

import android.provider.BaseColumns;

import app.db.selection.DelegatingSelection;
import app.db.selection.InSelection;
import app.query.RowSet;

public final class k_2<T> extends DelegatingSelection<T>
{
    public k_2(String column, Iterable<?> values)
    {
        super(new InSelection<T>(column, values));
    }

    public k_2(String column, RowSet<? extends BaseColumns> rows)
    {
        super(new InSelection<T>(column, rows));
    }
}
