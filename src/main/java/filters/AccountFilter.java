package filters;

import java.util.NoSuchElementException;
import java.util.function.Predicate;

import accountinfo.AttendeeWriter;

/**
 * The first account description of an Iterable that the given predicate accepts.
 */
public final class AccountFilter<T extends AttendeeWriter>
{
    private final Iterable<T> elements;
    private final Predicate<T> predicate;


    public AccountFilter(Iterable<T> elements, Predicate<T> predicate)
    {
        this.elements = elements;
        this.predicate = predicate;
    }


    /**
     * The first accepted element; NoSuchElementException if there is none.
     */
    public T value()
    {
        for (T element : elements)
        {
            if (predicate.test(element))
            {
                return element;
            }
        }
        throw new NoSuchElementException("no matching element");
    }
}
