// Stand-in for the iterable library's EmptyIterable: an Iterable without elements.
package iterables;

import java.util.Collections;
import java.util.Iterator;

public final class EmptyIterable<T> implements Iterable<T>
{
    private static final EmptyIterable<?> INSTANCE = new EmptyIterable<>();

    @SuppressWarnings("unchecked")
    public static <T> Iterable<T> instance()
    {
        return (Iterable<T>) INSTANCE;
    }

    @Override
    public Iterator<T> iterator()
    {
        return Collections.emptyIterator();
    }
}
