// Stand-in for dc.a_2, a shortened library class: the outer join of two Iterables by the keys the
// matcher gives. Each element is a pair (rc.c_2) whose b() is the optional left element and a() the
// optional right element: first every left element with its matching right element (or none), then the
// right elements that matched no left element.
package dc;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import optionals.Absent;
import optionals.Present;

public final class a_2<L, R> implements Iterable<qc.a_2<lc.a_2<R>, lc.a_2<L>>>
{
    private final Iterable<? extends L> left;
    private final Iterable<? extends R> right;
    private final n7.c_2<?, ?> matcher;

    public a_2(Iterable<? extends L> left, Iterable<? extends R> right, n7.c_2<?, ?> matcher)
    {
        this.left = left;
        this.right = right;
        this.matcher = matcher;
    }

    @Override
    public Iterator<qc.a_2<lc.a_2<R>, lc.a_2<L>>> iterator()
    {
        Map<Object, R> rightByKey = new LinkedHashMap<>();
        for (R r : right)
        {
            rightByKey.put(matcher.rightKey(r), r);
        }
        Map<R, Boolean> matched = new IdentityHashMap<>();
        List<qc.a_2<lc.a_2<R>, lc.a_2<L>>> result = new ArrayList<>();
        for (L l : left)
        {
            R r = rightByKey.get(matcher.leftKey(l));
            if (r != null)
            {
                matched.put(r, Boolean.TRUE);
                result.add(new rc.c_2<lc.a_2<L>, lc.a_2<R>>(new Present<L>(l), new Present<R>(r)));
            }
            else
            {
                result.add(new rc.c_2<lc.a_2<L>, lc.a_2<R>>(new Present<L>(l), Absent.<R>absent()));
            }
        }
        for (R r : rightByKey.values())
        {
            if (!matched.containsKey(r))
            {
                result.add(new rc.c_2<lc.a_2<L>, lc.a_2<R>>(Absent.<L>absent(), new Present<R>(r)));
            }
        }
        return result.iterator();
    }
}
