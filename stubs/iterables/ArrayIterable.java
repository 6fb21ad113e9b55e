// Stand-in for the iterable library's ArrayIterable: iterates the elements of an array in order.
package iterables;

import java.util.Arrays;
import java.util.Iterator;

public final class ArrayIterable<T> implements Iterable<T>
{
    private final T[] elements;

    @SafeVarargs
    public ArrayIterable(T... elements)
    {
        this.elements = elements;
    }

    @Override
    public Iterator<T> iterator()
    {
        return Arrays.asList(elements).iterator();
    }
}
