// Stand-in for pc.c_2, a shortened library class: the optional that holds the given value.
package pc;

public final class c_2<T> implements lc.a_2<T>
{
    private final T value;

    public c_2(T value)
    {
        this.value = value;
    }

    @Override
    public boolean a()
    {
        return true;
    }

    @Override
    public T value()
    {
        return value;
    }
}
