// Stand-in for the optional interface of a small value library: a value that may be absent. It is the
// library's shortened optional type lc.a_2 under its readable name; OptionalValue is one.
package optional;

public interface Optional<T> extends lc.a_2<T>
{
}
