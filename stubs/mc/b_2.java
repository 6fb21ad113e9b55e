// Stand-in for mc.b_2, a shortened library class: the optional of a value that is present only when the
// value satisfies the given predicate.
package mc;

import java.util.NoSuchElementException;
import java.util.function.Predicate;

import optional.OptionalValue;

public final class b_2<T> implements OptionalValue<T>
{
    private final Predicate<? super T> predicate;
    private final T value;


    public b_2(Predicate<? super T> predicate, T value)
    {
        this.predicate = predicate;
        this.value = value;
    }


    @Override
    public boolean hasValue()
    {
        return predicate.test(value);
    }


    @Override
    public T value()
    {
        if (!hasValue())
        {
            throw new NoSuchElementException("The value does not satisfy the predicate");
        }
        return value;
    }
}
