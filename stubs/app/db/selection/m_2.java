// Stand-in for app.db.selection.m_2, a shortened library class: the selection of rows whose column is
// not null (app.db.selection.IsNotNullSelection).
package app.db.selection;

public final class m_2<T> extends DelegatingSelection<T>
{
    public m_2(String column)
    {
        super(new IsNotNullSelection<T>(column));
    }
}
