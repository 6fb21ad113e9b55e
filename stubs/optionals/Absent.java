// Stand-in for the value library's Absent: the optional value that holds nothing.
package optionals;

import java.util.NoSuchElementException;

import optional.OptionalValue;

public final class Absent<T> implements OptionalValue<T>
{
    private static final Absent<?> INSTANCE = new Absent<>();

    @SuppressWarnings("unchecked")
    public static <T> Absent<T> absent()
    {
        return (Absent<T>) INSTANCE;
    }

    @Override
    public boolean hasValue()
    {
        return false;
    }

    @Override
    public T value()
    {
        throw new NoSuchElementException("Absent has no value");
    }
}
