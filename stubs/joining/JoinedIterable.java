// Stand-in for the iterable library's joined Iterable: yields all elements of each of the given
// Iterables, one Iterable after the other.
package joining;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class JoinedIterable<T> implements Iterable<T>
{
    private final Iterable<? extends Iterable<? extends T>> iterables;

    public JoinedIterable(Iterable<? extends Iterable<? extends T>> iterables)
    {
        this.iterables = iterables;
    }

    @Override
    public Iterator<T> iterator()
    {
        final Iterator<? extends Iterable<? extends T>> outer = iterables.iterator();
        return new Iterator<T>()
        {
            private Iterator<? extends T> current = Collections.emptyIterator();

            @Override
            public boolean hasNext()
            {
                while (!current.hasNext() && outer.hasNext())
                {
                    current = outer.next().iterator();
                }
                return current.hasNext();
            }

            @Override
            public T next()
            {
                if (!hasNext())
                {
                    throw new NoSuchElementException();
                }
                return current.next();
            }
        };
    }
}
