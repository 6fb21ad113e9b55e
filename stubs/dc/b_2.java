// Stand-in for dc.b_2, a shortened library class: the elements of several Iterables, one after the
// other.
package dc;

import java.util.Arrays;
import java.util.Iterator;

import joining.JoinedIterable;

public final class b_2<T> implements Iterable<T>
{
    private final Iterable<? extends Iterable<? extends T>> iterables;

    public b_2(Iterable<? extends Iterable<? extends T>> iterables)
    {
        this.iterables = iterables;
    }

    @SafeVarargs
    public b_2(Iterable<? extends T>... iterables)
    {
        this(Arrays.asList(iterables));
    }

    @Override
    public Iterator<T> iterator()
    {
        return new JoinedIterable<T>(iterables).iterator();
    }
}
