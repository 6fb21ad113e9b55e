// Stand-in for fd.d_2, a shortened library class: the elements of an Iterable, each mapped by a function.
package fd;

import java.util.Iterator;
import java.util.function.Function;

public final class d_2<F, T> implements Iterable<T>
{
    private final Function<? super F, ? extends T> function;
    private final Iterable<? extends F> elements;


    public d_2(Function<? super F, ? extends T> function, Iterable<? extends F> elements)
    {
        this.function = function;
        this.elements = elements;
    }


    @Override
    public Iterator<T> iterator()
    {
        final Iterator<? extends F> iterator = elements.iterator();
        return new Iterator<T>()
        {
            @Override
            public boolean hasNext()
            {
                return iterator.hasNext();
            }


            @Override
            public T next()
            {
                return function.apply(iterator.next());
            }
        };
    }
}
