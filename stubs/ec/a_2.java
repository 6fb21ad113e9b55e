// Stand-in for ec.a_2, a shortened library class: groups the consecutive elements of an Iterable
// that have the same key; each group is one element.
package ec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class a_2<T> implements Iterable<Iterable<T>>
{
    private final xb.c_2<? super T, ?> key;
    private final Iterable<? extends T> elements;

    public a_2(xb.c_2<? super T, ?> key, Iterable<? extends T> elements)
    {
        this.key = key;
        this.elements = elements;
    }

    @Override
    public Iterator<Iterable<T>> iterator()
    {
        List<Iterable<T>> groups = new ArrayList<>();
        List<T> group = null;
        Object groupKey = null;
        for (T element : elements)
        {
            Object k = key.key(element);
            if (group == null || !Objects.equals(groupKey, k))
            {
                group = new ArrayList<>();
                groups.add(group);
                groupKey = k;
            }
            group.add(element);
        }
        return groups.iterator();
    }
}
