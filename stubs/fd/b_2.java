// Stand-in for fd.b_2, a shortened library class: the empty Iterator.
package fd;

import java.util.Collections;
import java.util.Iterator;

public final class b_2
{
    private b_2()
    {
    }


    /**
     * An Iterator without elements.
     */
    public static <T> Iterator<T> a()
    {
        return Collections.emptyIterator();
    }
}
