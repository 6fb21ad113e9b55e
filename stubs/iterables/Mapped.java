// Stand-in for the iterable library's Mapped: yields each element of the source, mapped by the given
// function when it is iterated (as mapping.Transform does).
package iterables;

import mapping.ValueMapper;

public final class Mapped<From, To> extends mapping.Transform<From, To>
{
    public Mapped(ValueMapper<? super From, ? extends To> mapper, Iterable<? extends From> source)
    {
        super(mapper, source);
    }
}
