/*
 * Forwards hasValue and value to the wrapped OptionalValue. Both methods are final, so a subclass
 * only chooses which delegate it passes to the constructor.
 */
package lazy.transform;

import optional.OptionalValue;

/**
 * Base class for values that delegate to another OptionalValue.
 */
public abstract class DelegatingLazy<T> implements OptionalValue<T>
{
    private final OptionalValue<T> delegate;

    public DelegatingLazy(OptionalValue<T> delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public final boolean hasValue()
    {
        return delegate.hasValue();
    }

    @Override
    public final T value()
    {
        return delegate.value();
    }
}
