// Stand-in for the predicate library's ValueMatches: holds for elements whose value (the given function
// of the element) satisfies the given predicate.
package predicate;

import java.util.function.Function;
import java.util.function.Predicate;

public final class ValueMatches<T, V> implements Predicate<T>
{
    private final Function<? super T, ? extends V> function;
    private final Predicate<? super V> predicate;


    public ValueMatches(Function<? super T, ? extends V> function, Predicate<? super V> predicate)
    {
        this.function = function;
        this.predicate = predicate;
    }


    @Override
    public boolean test(T element)
    {
        return predicate.test(function.apply(element));
    }
}
