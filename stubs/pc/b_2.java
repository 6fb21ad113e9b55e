// Stand-in for pc.b_2, a shortened library class: the optional of a value that may be null (absent
// when null).
package pc;

import java.util.NoSuchElementException;

import lc.a_2;

public final class b_2<T> implements a_2<T>
{
    private final T mValue;


    public b_2(T value)
    {
        mValue = value;
    }


    @Override
    public boolean a()
    {
        return mValue != null;
    }


    @Override
    public T value()
    {
        if (mValue == null)
        {
            throw new NoSuchElementException("No value present");
        }
        return mValue;
    }
}
