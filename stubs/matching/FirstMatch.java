// Stand-in for the value library's FirstMatch: the optional of the first element of an iterable that
// satisfies a predicate.
package matching;

import java.util.NoSuchElementException;
import java.util.function.Predicate;

import optional.OptionalValue;

public final class FirstMatch<T> implements OptionalValue<T>
{
    private final Iterable<? extends T> iterable;
    private final Predicate<? super T> predicate;


    public FirstMatch(Iterable<? extends T> iterable, Predicate<? super T> predicate)
    {
        this.iterable = iterable;
        this.predicate = predicate;
    }


    @Override
    public boolean hasValue()
    {
        for (T element : iterable)
        {
            if (predicate.test(element))
            {
                return true;
            }
        }
        return false;
    }


    @Override
    public T value()
    {
        for (T element : iterable)
        {
            if (predicate.test(element))
            {
                return element;
            }
        }
        throw new NoSuchElementException("No element matches");
    }
}
