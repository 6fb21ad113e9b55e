// Stand-in for zc.a_2, a shortened library class: the value of an optional, or a fallback value
// when the optional is absent.
package zc;

public final class a_2<T>
{
    private final lc.a_2<? extends T> mOptional;
    private final T mFallback;
    private final cd.a_2<? extends T, ? extends RuntimeException> mFallbackGenerator;


    public a_2(lc.a_2<? extends T> optional, T fallback)
    {
        mOptional = optional;
        mFallback = fallback;
        mFallbackGenerator = null;
    }


    /**
     * The fallback is made by the generator, only when the optional is absent.
     */
    public a_2(lc.a_2<? extends T> optional, cd.a_2<? extends T, ? extends RuntimeException> fallbackGenerator)
    {
        mOptional = optional;
        mFallback = null;
        mFallbackGenerator = fallbackGenerator;
    }


    public T value()
    {
        return mOptional.a() ? mOptional.value() : mFallbackGenerator != null ? mFallbackGenerator.value() : mFallback;
    }
}
