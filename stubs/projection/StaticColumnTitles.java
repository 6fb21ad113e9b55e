// Stand-in for the content-provider library's StaticColumnTitles: a projection of fixed column names.
package projection;

import app.query.f_2;

public final class StaticColumnTitles<T> implements f_2<T>
{
    private final String[] columns;


    public StaticColumnTitles(String... columns)
    {
        this.columns = columns;
    }


    @Override
    public String[] toArray()
    {
        return columns.clone();
    }
}
