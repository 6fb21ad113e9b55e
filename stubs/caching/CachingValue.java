// Stand-in for the value library's caching value: the optional of an optional's optional value,
// flattened (absent when either is absent), worked out on first access and kept.
package caching;

import java.util.NoSuchElementException;

import optional.OptionalValue;

public final class CachingValue<T> implements OptionalValue<T>
{
    private OptionalValue<? extends OptionalValue<T>> delegate;
    private boolean hasValue;
    private T value;


    public CachingValue(OptionalValue<? extends OptionalValue<T>> delegate)
    {
        this.delegate = delegate;
    }


    private synchronized void resolve()
    {
        if (delegate != null)
        {
            if (delegate.hasValue())
            {
                OptionalValue<T> inner = delegate.value();
                if (inner.hasValue())
                {
                    value = inner.value();
                    hasValue = true;
                }
            }
            delegate = null;
        }
    }


    @Override
    public boolean hasValue()
    {
        resolve();
        return hasValue;
    }


    @Override
    public T value()
    {
        resolve();
        if (!hasValue)
        {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }
}
