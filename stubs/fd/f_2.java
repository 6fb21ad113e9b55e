// Stand-in for fd.f_2, a shortened library class: the elements of an Iterable that a predicate accepts.
package fd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public final class f_2<T> implements Iterable<T>
{
    private final Predicate<? super T> predicate;
    private final Iterable<? extends T> elements;


    public f_2(Predicate<? super T> predicate, Iterable<? extends T> elements)
    {
        this.predicate = predicate;
        this.elements = elements;
    }


    @Override
    public Iterator<T> iterator()
    {
        List<T> result = new ArrayList<>();
        for (T element : elements)
        {
            if (predicate.test(element))
            {
                result.add(element);
            }
        }
        return result.iterator();
    }
}
