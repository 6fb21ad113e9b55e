/*
 * Wraps an OptionalValue and exposes its value only when the filter accepts it. Each call reads
 * the delegate again and reruns the filter, so nothing is cached between calls.
 */
package lazy.transform;

import java.util.NoSuchElementException;

import filtering.ValueFilter;
import optional.OptionalValue;

/**
 * An OptionalValue that only has a value if the value of the delegate passes a filter.
 */
public final class SievedLazy<T> implements OptionalValue<T>
{
    private final ValueFilter<? super T> sieve;
    private final OptionalValue<T> delegate;

    public SievedLazy(ValueFilter<? super T> sieve, OptionalValue<T> delegate)
    {
        this.sieve = sieve;
        this.delegate = delegate;
    }

    @Override
    public boolean hasValue()
    {
        // The && stops early, so an empty delegate's value is never read.
        return delegate.hasValue() && sieve.accepts(delegate.value());
    }

    @Override
    public T value()
    {
        T value = delegate.value();
        // A rejected value throws NoSuchElementException, so callers should check hasValue first.
        if (!sieve.accepts(value))
        {
            throw new NoSuchElementException("Delegate sieved.");
        }

        return value;
    }

}
