// Stand-in for tb.c_2, a shortened library class: one iterator over the elements of all the iterables
// that another iterator yields, in order (null iterables are skipped).
package tb;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class c_2<T> implements Iterator<T>
{
    private final Iterator<? extends Iterable<? extends T>> iterables;
    private Iterator<? extends T> current = Collections.<T>emptyIterator();


    public c_2(Iterator<? extends Iterable<? extends T>> iterables)
    {
        this.iterables = iterables;
    }


    @Override
    public boolean hasNext()
    {
        while (!current.hasNext() && iterables.hasNext())
        {
            Iterable<? extends T> next = iterables.next();
            if (next != null)
            {
                current = next.iterator();
            }
        }
        return current.hasNext();
    }


    @Override
    public T next()
    {
        if (!hasNext())
        {
            throw new NoSuchElementException("No further element");
        }
        return current.next();
    }
}
