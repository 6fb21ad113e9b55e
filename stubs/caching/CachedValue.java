// Stand-in for the value library's cached value: asks its source once, on first access, and keeps the
// value.
package caching;

import single.ValueSource;

public final class CachedValue<T> implements ValueSource<T>
{
    private ValueSource<? extends T> source;
    private T value;


    public CachedValue(ValueSource<? extends T> source)
    {
        this.source = source;
    }


    @Override
    public synchronized T value()
    {
        if (source != null)
        {
            value = source.value();
            source = null;
        }
        return value;
    }
}
