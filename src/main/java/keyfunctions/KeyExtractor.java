package keyfunctions;

import java.util.function.Function;

/**
 * Gives the key an element is sorted and matched by.
 */
public final class KeyExtractor<T> implements Function<T, String>
{
    private final Function<T, String> function;


    public KeyExtractor(Function<T, String> function)
    {
        this.function = function;
    }


    @Override
    public String apply(T element)
    {
        return function.apply(element);
    }
}
