package lists;

import java.util.Arrays;
import java.util.Iterator;

/**
 * The elements of an array (e.g. the device's accounts) as an Iterable.
 */
public final class AccountList<T> implements Iterable<T>
{
    private final T[] elements;


    public AccountList(T[] elements)
    {
        this.elements = elements;
    }


    @Override
    public Iterator<T> iterator()
    {
        return Arrays.asList(elements).iterator();
    }
}
