// Stand-in for e6.c_2, the content-provider library's table base class (shortened name): a cursor
// loader that hands every query to the loader it is built on.
package e6;

import app.query.CursorLoader;
import provider.query.DelegatingQuery;

public abstract class c_2<T> extends DelegatingQuery<T> implements app.query.q_2<T>
{
    public c_2(CursorLoader<T> delegate)
    {
        super(delegate);
    }
}
