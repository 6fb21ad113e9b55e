// Stand-in for the value library's NullableValue: an optional value that is present unless the given
// value is null.
package nullable;

import java.util.NoSuchElementException;

import optional.OptionalValue;

public final class NullableValue<T> implements OptionalValue<T>
{
    private final T value;

    public NullableValue(T value)
    {
        this.value = value;
    }

    @Override
    public boolean hasValue()
    {
        return value != null;
    }

    @Override
    public T value()
    {
        if (value == null)
        {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }
}
