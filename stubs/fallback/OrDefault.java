// Stand-in for the value library's default: the optional value if present, otherwise the given default
// (or the value its supplier gives).
package fallback;

import function.Supplier;

public final class OrDefault<T> implements Supplier<T>
{
    private final lc.a_2<? extends T> optional;
    private final Supplier<? extends T> defaultValue;

    public OrDefault(lc.a_2<? extends T> optional, T defaultValue)
    {
        this(optional, (Supplier<T>) () -> defaultValue);
    }

    public OrDefault(lc.a_2<? extends T> optional, Supplier<? extends T> defaultValue)
    {
        this.optional = optional;
        this.defaultValue = defaultValue;
    }

    @Override
    public T value()
    {
        return optional.a() ? optional.value() : defaultValue.value();
    }
}
