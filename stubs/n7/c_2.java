// Stand-in for n7.c_2, a shortened library class: how an outer join (dc.a_2) matches its sides,
// by a key function for the left elements and one for the right ones, which are pairs (qc.a_2).
package n7;

import java.util.function.Function;

public final class c_2<L, R extends qc.a_2<?, ?>>
{
    private final Function<? super L, ?> leftKey;
    private final Function<? super R, ?> rightKey;

    public c_2(Function<? super L, ?> leftKey, Function<? super R, ?> rightKey)
    {
        this.leftKey = leftKey;
        this.rightKey = rightKey;
    }

    @SuppressWarnings("unchecked")
    public Object leftKey(Object left)
    {
        return leftKey.apply((L) left);
    }

    @SuppressWarnings("unchecked")
    public Object rightKey(Object right)
    {
        return rightKey.apply((R) right);
    }
}
