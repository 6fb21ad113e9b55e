// Stand-in for the iterable library's Filtered: the elements of another Iterable that satisfy a
// predicate (filtered by tb.b_2 as they are iterated).
package iterable;

import java.util.Iterator;
import java.util.function.Predicate;

public final class Filtered<T> implements Iterable<T>
{
    private final Predicate<? super T> predicate;
    private final Iterable<? extends T> delegate;


    public Filtered(Predicate<? super T> predicate, Iterable<? extends T> delegate)
    {
        this.predicate = predicate;
        this.delegate = delegate;
    }


    @Override
    public Iterator<T> iterator()
    {
        return new tb.b_2<T>(delegate.iterator(), predicate);
    }
}
