// Stand-in for sequences.Iterators, the iterable library's Iterator helpers: empty() has no elements.
package sequences;

import java.util.Collections;
import java.util.Iterator;

public final class Iterators
{
    private Iterators()
    {
    }


    public static <T> Iterator<T> empty()
    {
        return Collections.emptyIterator();
    }
}
