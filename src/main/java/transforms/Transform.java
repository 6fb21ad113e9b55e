package transforms;

import java.util.Iterator;
import java.util.function.Function;

/**
 * The elements of an Iterable, each mapped by a function as it is iterated.
 */
public final class Transform<From, To> implements Iterable<To>
{
    private final Function<From, To> function;
    private final Iterable<From> source;


    public Transform(Function<From, To> function, Iterable<From> source)
    {
        this.function = function;
        this.source = source;
    }


    @Override
    public Iterator<To> iterator()
    {
        final Iterator<From> iterator = source.iterator();
        return new Iterator<To>()
        {
            @Override
            public boolean hasNext()
            {
                return iterator.hasNext();
            }


            @Override
            public To next()
            {
                return function.apply(iterator.next());
            }
        };
    }
}
