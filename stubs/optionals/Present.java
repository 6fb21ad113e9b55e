// Stand-in for the value library's Present: an optional value that always holds the given value.
package optionals;

import optional.OptionalValue;

public final class Present<T> implements OptionalValue<T>
{
    private final T value;

    public Present(T value)
    {
        this.value = value;
    }

    @Override
    public boolean hasValue()
    {
        return true;
    }

    @Override
    public T value()
    {
        return value;
    }
}
