// Stand-in for the iterable library's delegating Iterable: a base class that iterates the given
// Iterable.
package sequences;

import java.util.Iterator;

public abstract class DelegatingIterable<T> implements Iterable<T>
{
    private final Iterable<T> delegate;

    public DelegatingIterable(Iterable<T> delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public final Iterator<T> iterator()
    {
        return delegate.iterator();
    }
}
