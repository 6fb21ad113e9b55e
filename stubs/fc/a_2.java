// Stand-in for fc.a_2, a shortened library class: an Iterable over the elements of an array.
package fc;

import java.util.Arrays;
import java.util.Iterator;

public final class a_2<T> implements Iterable<T>
{
    private final T[] mElements;


    @SafeVarargs
    public a_2(T... elements)
    {
        mElements = elements;
    }


    @Override
    public Iterator<T> iterator()
    {
        return Arrays.asList(mElements).iterator();
    }
}
