// Stand-in for hc.d_2, a shortened library class: an iterator over the elements of another iterator,
// each mapped by a function.
package hc;

import java.util.Iterator;
import java.util.function.Function;

public final class d_2<From, To> implements Iterator<To>
{
    private final Function<? super From, ? extends To> function;
    private final Iterator<? extends From> delegate;


    public d_2(Function<? super From, ? extends To> function, Iterator<? extends From> delegate)
    {
        this.function = function;
        this.delegate = delegate;
    }


    @Override
    public boolean hasNext()
    {
        return delegate.hasNext();
    }


    @Override
    public To next()
    {
        return function.apply(delegate.next());
    }
}
