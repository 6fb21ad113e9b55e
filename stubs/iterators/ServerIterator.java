// Stand-in for iterators.ServerIterator, the iterator library's iterator over the present values of an
// Iterable of optional values (the absent ones are skipped).
package iterators;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ServerIterator<T> implements Iterator<T>
{
    private final Iterator<? extends lc.a_2<T>> delegate;
    private lc.a_2<T> next;


    public ServerIterator(Iterable<? extends lc.a_2<T>> optionals)
    {
        this.delegate = optionals.iterator();
        advance();
    }


    private void advance()
    {
        next = null;
        while (delegate.hasNext())
        {
            lc.a_2<T> candidate = delegate.next();
            if (candidate.a())
            {
                next = candidate;
                return;
            }
        }
    }


    @Override
    public boolean hasNext()
    {
        return next != null;
    }


    @Override
    public T next()
    {
        if (next == null)
        {
            throw new NoSuchElementException();
        }
        T result = next.value();
        advance();
        return result;
    }
}
