// Stand-in for the iterable library's mapped Iterable: yields each element of the source, mapped by
// the given function when it is iterated (as Transform does).
package mapping;

public final class MappedIterable<From, To> extends Transform<From, To>
{
    public MappedIterable(ValueMapper<? super From, ? extends To> mapper, Iterable<? extends From> source)
    {
        super(mapper, source);
    }
}
