// Stand-in for the value library's delegating single value: a base class whose value is the given
// value's.
package delegating;

import function.Supplier;

public abstract class DelegatingValue<T> implements Supplier<T>
{
    private final Supplier<? extends T> delegate;

    public DelegatingValue(Supplier<? extends T> delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public final T value()
    {
        return delegate.value();
    }
}
