// Stand-in for the iterable library's mapped Iterable: yields each element of the source, mapped by
// the given function when it is iterated.
package mapping;

import java.util.Iterator;

public class Transform<From, To> implements Iterable<To>
{
    private final ValueMapper<? super From, ? extends To> mapper;
    private final Iterable<? extends From> source;

    public Transform(ValueMapper<? super From, ? extends To> mapper, Iterable<? extends From> source)
    {
        this.mapper = mapper;
        this.source = source;
    }

    @Override
    public Iterator<To> iterator()
    {
        final Iterator<? extends From> it = source.iterator();
        return new Iterator<To>()
        {
            @Override
            public boolean hasNext()
            {
                return it.hasNext();
            }

            @Override
            public To next()
            {
                return mapper.value(it.next());
            }
        };
    }
}
