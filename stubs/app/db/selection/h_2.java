// Stand-in for app.db.selection.h_2, a shortened library class: the selection of rows with the given
// ids (app.db.selection.IdInSelection).
package app.db.selection;

public final class h_2<T> extends DelegatingSelection<T>
{
    public h_2(Iterable<Long> ids)
    {
        super(new IdInSelection<T>(ids));
    }
}
