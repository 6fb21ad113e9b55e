// Stand-in for ec.d_2, a shortened library class: the elements of an Iterable, each mapped by the
// given function when it is iterated.
package ec;

import java.util.Iterator;

import mapping.Transform;
import mapping.ValueMapper;

public final class d_2<From, To> implements Iterable<To>
{
    private final Iterable<To> delegate;

    public d_2(ValueMapper<? super From, ? extends To> mapper, Iterable<? extends From> source)
    {
        this.delegate = new Transform<From, To>(mapper, source);
    }

    @Override
    public Iterator<To> iterator()
    {
        return delegate.iterator();
    }
}
