// Stand-in for x5.b_2, a shortened library class: base class of row sets that iterate the row set they
// are built on.
package x5;

import app.query.j_2;
import app.query.k_2;

public abstract class b_2<T> implements j_2<T>
{
    private final j_2<T> delegate;


    public b_2(j_2<T> delegate)
    {
        this.delegate = delegate;
    }


    @Override
    public final m5.a_2<k_2<T>> iterator()
    {
        return delegate.iterator();
    }
}
