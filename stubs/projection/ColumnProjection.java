// Stand-in for the content-provider library's ColumnProjection: the projection of the given columns.
package projection;

import app.query.f_2;

public final class ColumnProjection<T> implements f_2<T>
{
    private final String[] columns;


    public ColumnProjection(String... columns)
    {
        this.columns = columns;
    }


    @Override
    public String[] toArray()
    {
        return columns.clone();
    }
}
