// Stand-in for lazy.Lazy, the value library's lazy value: the given supplier runs on the first call of
// value() only, its result is kept.
package lazy;

import java.util.function.Supplier;

import single.Single;

public final class Lazy<T> implements Single<T>
{
    private Supplier<? extends T> supplier;
    private T value;


    public Lazy(Supplier<? extends T> supplier)
    {
        this.supplier = supplier;
    }


    @Override
    public synchronized T value()
    {
        if (supplier != null)
        {
            value = supplier.get();
            supplier = null;
        }
        return value;
    }
}
