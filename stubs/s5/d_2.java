// Stand-in for s5.d_2, a shortened library class: the projection of a single column.
package s5;

import app.query.ColumnList;

public final class d_2<T> implements ColumnList<T>
{
    private final String column;

    public d_2(String column)
    {
        this.column = column;
    }

    @Override
    public String[] toArray()
    {
        return new String[] { column };
    }
}
