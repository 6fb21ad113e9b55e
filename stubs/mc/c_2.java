// Stand-in for mc.c_2, a shortened library class: the optional first element of an Iterable.
package mc;

import java.util.Iterator;
import java.util.NoSuchElementException;

import optional.OptionalValue;

public final class c_2<T> implements OptionalValue<T>
{
    private final Iterable<? extends T> iterable;

    public c_2(Iterable<? extends T> iterable)
    {
        this.iterable = iterable;
    }

    @Override
    public boolean hasValue()
    {
        return iterable.iterator().hasNext();
    }

    @Override
    public T value()
    {
        Iterator<? extends T> it = iterable.iterator();
        if (!it.hasNext())
        {
            throw new NoSuchElementException("The Iterable is empty");
        }
        return it.next();
    }
}
