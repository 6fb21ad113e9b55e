// Stand-in for the value library's optional that is always present, its value taken from a single
// value when asked for.
package optionalsingle;

import function.Supplier;
import optional.OptionalValue;

public final class PresentSingle<T> implements OptionalValue<T>
{
    private final Supplier<? extends T> single;

    public PresentSingle(Supplier<? extends T> single)
    {
        this.single = single;
    }

    @Override
    public boolean hasValue()
    {
        return true;
    }

    @Override
    public T value()
    {
        return single.value();
    }
}
