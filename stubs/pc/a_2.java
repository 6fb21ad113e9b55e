// Stand-in for pc.a_2, a shortened library class: the absent optional.
package pc;

import java.util.NoSuchElementException;

public final class a_2<T> implements lc.a_2<T>
{
    @Override
    public boolean a()
    {
        return false;
    }

    @Override
    public T value()
    {
        throw new NoSuchElementException("Absent has no value");
    }
}
