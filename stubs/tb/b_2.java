// Stand-in for tb.b_2, a shortened library class: an iterator over those elements of another iterator
// that satisfy a predicate.
package tb;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

public final class b_2<T> implements Iterator<T>
{
    private final Iterator<? extends T> delegate;
    private final Predicate<? super T> predicate;
    private T next;
    private boolean hasNext;


    public b_2(Iterator<? extends T> delegate, Predicate<? super T> predicate)
    {
        this.delegate = delegate;
        this.predicate = predicate;
    }


    @Override
    public boolean hasNext()
    {
        while (!hasNext && delegate.hasNext())
        {
            T candidate = delegate.next();
            if (predicate.test(candidate))
            {
                next = candidate;
                hasNext = true;
            }
        }
        return hasNext;
    }


    @Override
    public T next()
    {
        if (!hasNext())
        {
            throw new NoSuchElementException("No further matching element");
        }
        hasNext = false;
        T result = next;
        next = null;
        return result;
    }
}
