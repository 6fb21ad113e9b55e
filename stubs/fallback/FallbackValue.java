// Stand-in for the value library's fallback: the optional value if present, the fallback otherwise.
package fallback;

import function.Supplier;

public final class FallbackValue<T> implements Supplier<T>
{
    private final lc.a_2<? extends T> optional;
    private final T fallback;

    public FallbackValue(lc.a_2<? extends T> optional, T fallback)
    {
        this.optional = optional;
        this.fallback = fallback;
    }

    @Override
    public T value()
    {
        return optional.a() ? optional.value() : fallback;
    }
}
