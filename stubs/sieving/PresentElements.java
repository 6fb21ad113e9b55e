// Stand-in for the iterable library's sieve of optional values: yields the values of the elements that are
// present and drops the absent ones.
package sieving;

import java.util.Iterator;
import java.util.NoSuchElementException;

import optional.OptionalValue;

public final class PresentElements<T> implements Iterable<T>
{
    private final Iterable<? extends OptionalValue<? extends T>> source;


    public PresentElements(Iterable<? extends OptionalValue<? extends T>> source)
    {
        this.source = source;
    }


    @Override
    public Iterator<T> iterator()
    {
        final Iterator<? extends OptionalValue<? extends T>> it = source.iterator();
        return new Iterator<T>()
        {
            private OptionalValue<? extends T> next;


            @Override
            public boolean hasNext()
            {
                while ((next == null || !next.hasValue()) && it.hasNext())
                {
                    next = it.next();
                }
                return next != null && next.hasValue();
            }


            @Override
            public T next()
            {
                if (!hasNext())
                {
                    throw new NoSuchElementException();
                }
                T result = next.value();
                next = null;
                return result;
            }
        };
    }
}
