// Stand-in for q5.b_2, a shortened library class: the selection that all given selections match
// (app.db.selection.AndSelection).
package q5;

import app.db.selection.AndSelection;
import app.db.selection.DelegatingSelection;
import app.query.Projection;

public final class b_2<T> extends DelegatingSelection<T>
{
    @SafeVarargs
    public b_2(Projection<? super T>... selections)
    {
        super(new AndSelection<T>(selections));
    }
}
