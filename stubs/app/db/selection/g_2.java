// Stand-in for app.db.selection.g_2, a shortened library class: the selection of rows whose column
// equals a value (app.db.selection.EqualsSelection).
package app.db.selection;

public final class g_2<T> extends DelegatingSelection<T>
{
    public g_2(String column, Object value)
    {
        super(new EqualsSelection<T>(column, value));
    }
}
