// Stand-in for the value library's filter: whether a value is accepted.
package filtering;

public interface ValueFilter<T>
{
    boolean accepts(T value);
}
