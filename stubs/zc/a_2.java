// Stand-in for zc.a_2, a shortened library class: the value of an optional, or a fallback value
// when the optional is absent.
package zc;

public final class a_2<T>
{
    private final lc.a_2<? extends T> mOptional;
    private final T mFallback;


    public a_2(lc.a_2<? extends T> optional, T fallback)
    {
        mOptional = optional;
        mFallback = fallback;
    }


    public T value()
    {
        return mOptional.a() ? mOptional.value() : mFallback;
    }
}
