// Stand-in for cc.c_2, a shortened library class: the values of the present optionals of an
// Iterable, skipping the absent ones.
package cc;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class c_2<T> implements Iterable<T>
{
    private final Iterable<? extends lc.a_2<? extends T>> optionals;

    public c_2(Iterable<? extends lc.a_2<? extends T>> optionals)
    {
        this.optionals = optionals;
    }

    @Override
    public Iterator<T> iterator()
    {
        final Iterator<? extends lc.a_2<? extends T>> it = optionals.iterator();
        return new Iterator<T>()
        {
            private lc.a_2<? extends T> next;

            @Override
            public boolean hasNext()
            {
                while (next == null && it.hasNext())
                {
                    lc.a_2<? extends T> candidate = it.next();
                    if (candidate.a())
                    {
                        next = candidate;
                    }
                }
                return next != null;
            }

            @Override
            public T next()
            {
                if (!hasNext())
                {
                    throw new NoSuchElementException();
                }
                T value = next.value();
                next = null;
                return value;
            }
        };
    }
}
