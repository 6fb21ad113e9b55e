// Stand-in for s5.c_2, a shortened library class: the projection of the given columns.
package s5;

import app.query.ColumnList;

public final class c_2<T> implements ColumnList<T>
{
    private final String[] columns;

    public c_2(String... columns)
    {
        this.columns = columns;
    }

    @Override
    public String[] toArray()
    {
        return columns.clone();
    }
}
