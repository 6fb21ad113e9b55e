// Stand-in for the value library's computed value: runs the given computation each time it is asked;
// a checked exception it throws comes out unchecked.
package suppliers;

import java.util.concurrent.Callable;

import single.ValueSource;

public final class ComputedValue<T> implements ValueSource<T>
{
    private final Callable<? extends T> computation;


    public ComputedValue(Callable<? extends T> computation)
    {
        this.computation = computation;
    }


    @Override
    public T value()
    {
        try
        {
            return computation.call();
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException("Computation failed", e);
        }
    }
}
