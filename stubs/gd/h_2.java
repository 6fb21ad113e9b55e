// Stand-in for gd.h_2, a shortened library class: an optional whose value, if present, is mapped by a
// function.
package gd;

import java.util.function.Function;

public final class h_2<F, T> implements lc.a_2<T>
{
    private final Function<? super F, ? extends T> function;
    private final lc.a_2<? extends F> optional;


    public h_2(Function<? super F, ? extends T> function, lc.a_2<? extends F> optional)
    {
        this.function = function;
        this.optional = optional;
    }


    @Override
    public boolean a()
    {
        return optional.a();
    }


    @Override
    public T value()
    {
        return function.apply(optional.value());
    }
}
