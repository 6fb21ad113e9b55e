// Stand-in for sequences.ServerArray, the iterable library's Iterable over the elements of an array.
package sequences;

import java.util.Arrays;
import java.util.Iterator;

public final class ServerArray<T> implements Iterable<T>
{
    private final T[] elements;


    public ServerArray(T[] elements)
    {
        this.elements = elements;
    }


    @Override
    public Iterator<T> iterator()
    {
        return Arrays.asList(elements).iterator();
    }
}
