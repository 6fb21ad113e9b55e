// Stand-in for kd.b_2, a shortened library class: the value of an optional, or else the fallback (a
// value, or the value of a generator, asked only when needed).
package kd;

public final class b_2<T> implements cd.a_2<T, RuntimeException>
{
    private final lc.a_2<? extends T> optional;
    private final cd.a_2<? extends T, ? extends Exception> fallback;


    public b_2(lc.a_2<? extends T> optional, T fallback)
    {
        this.optional = optional;
        this.fallback = () -> fallback;
    }


    public b_2(lc.a_2<? extends T> optional, cd.a_2<? extends T, ? extends Exception> fallback)
    {
        this.optional = optional;
        this.fallback = fallback;
    }


    @Override
    public T value()
    {
        if (optional.a())
        {
            return optional.value();
        }
        try
        {
            return fallback.value();
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
