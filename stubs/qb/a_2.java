// Stand-in for qb.a_2, a shortened library class: a base class that iterates the given Iterable.
package qb;

import java.util.Iterator;

public abstract class a_2<T> implements Iterable<T>
{
    private final Iterable<T> delegate;

    public a_2(Iterable<T> delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public final Iterator<T> iterator()
    {
        return delegate.iterator();
    }
}
