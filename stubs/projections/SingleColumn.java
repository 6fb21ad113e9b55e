// Stand-in for the content-provider library's projection of a single column.
package projections;

import app.query.ColumnList;

public final class SingleColumn<T> implements ColumnList<T>
{
    private final String column;

    public SingleColumn(String column)
    {
        this.column = column;
    }

    @Override
    public String[] toArray()
    {
        return new String[] { column };
    }
}
