// Stand-in for gd.f_2, a shortened library class: the optional first element of an Iterable (that the
// predicate accepts, when one is given).
package gd;

import java.util.NoSuchElementException;
import java.util.function.Predicate;

public final class f_2<T> implements lc.a_2<T>
{
    private final Predicate<? super T> predicate;
    private final Iterable<? extends T> elements;


    public f_2(Predicate<? super T> predicate, Iterable<? extends T> elements)
    {
        this.predicate = predicate;
        this.elements = elements;
    }


    public f_2(Iterable<? extends T> elements)
    {
        this(element -> true, elements);
    }


    @Override
    public boolean a()
    {
        for (T element : elements)
        {
            if (predicate.test(element))
            {
                return true;
            }
        }
        return false;
    }


    @Override
    public T value()
    {
        for (T element : elements)
        {
            if (predicate.test(element))
            {
                return element;
            }
        }
        throw new NoSuchElementException("No element");
    }
}
