// Stand-in for ac.a_2, a shortened library class: maps an element of an outer join (a pair of
// optionals, see dc.a_2) by one of three functions, for both sides, the left side only or the right side
// only.
package ac;

import java.util.function.BiFunction;
import java.util.function.Function;

import mapping.ValueMapper;

public final class a_2<L, R, T> implements ValueMapper<qc.a_2<?, ?>, T>
{
    private final BiFunction<? super L, ? super R, ? extends T> both;
    private final Function<? super L, ? extends T> leftOnly;
    private final Function<? super R, ? extends T> rightOnly;

    public a_2(BiFunction<? super L, ? super R, ? extends T> both, Function<? super L, ? extends T> leftOnly, Function<? super R, ? extends T> rightOnly)
    {
        this.both = both;
        this.leftOnly = leftOnly;
        this.rightOnly = rightOnly;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T value(qc.a_2<?, ?> pair)
    {
        lc.a_2<L> left = (lc.a_2<L>) pair.b();
        lc.a_2<R> right = (lc.a_2<R>) pair.a();
        if (left.a() && right.a())
        {
            return both.apply(left.value(), right.value());
        }
        return left.a() ? leftOnly.apply(left.value()) : rightOnly.apply(right.value());
    }
}
