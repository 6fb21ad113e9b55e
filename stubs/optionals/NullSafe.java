// Stand-in for the value library's NullSafe: an optional value that is present when the given value is
// not null.
package optionals;

import java.util.NoSuchElementException;

import optional.OptionalValue;

public final class NullSafe<T> implements OptionalValue<T>
{
    private final T value;


    public NullSafe(T value)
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
