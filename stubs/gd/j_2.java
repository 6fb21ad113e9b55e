// Stand-in for gd.j_2, a shortened library class: the optional first element of an Iterable.
package gd;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class j_2<T> implements lc.a_2<T>
{
    private final Iterable<? extends T> elements;


    public j_2(Iterable<? extends T> elements)
    {
        this.elements = elements;
    }


    @Override
    public boolean a()
    {
        return elements.iterator().hasNext();
    }


    @Override
    public T value()
    {
        Iterator<? extends T> iterator = elements.iterator();
        if (!iterator.hasNext())
        {
            throw new NoSuchElementException("No element");
        }
        return iterator.next();
    }
}
