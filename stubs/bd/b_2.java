// Stand-in for bd.b_2, a shortened library class: collects the elements of an Iterable into a
// collection made by the given factory.
package bd;

import java.util.Collection;
import java.util.function.Supplier;

public final class b_2<E, C extends Collection<E>> implements function.Supplier<C>
{
    private final Supplier<? extends C> factory;
    private final Iterable<? extends E> elements;

    public b_2(Supplier<? extends C> factory, Iterable<? extends E> elements)
    {
        this.factory = factory;
        this.elements = elements;
    }

    @Override
    public C value()
    {
        C result = factory.get();
        for (E element : elements)
        {
            result.add(element);
        }
        return result;
    }
}
