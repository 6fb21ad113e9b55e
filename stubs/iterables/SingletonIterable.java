// Stand-in for the iterable library's SingletonIterable: an Iterable of exactly one element.
package iterables;

import java.util.Collections;
import java.util.Iterator;

public final class SingletonIterable<T> implements Iterable<T>
{
    private final T element;

    public SingletonIterable(T element)
    {
        this.element = element;
    }

    @Override
    public Iterator<T> iterator()
    {
        return Collections.singleton(element).iterator();
    }
}
