// Stand-in for lc.a_2, a shortened library type: an optional value (present or absent) that is read
// with value().
package lc;

public interface a_2<T>
{
    /**
     * Whether a value is present.
     */
    boolean a();

    /**
     * The value; throws NoSuchElementException when absent.
     */
    T value();
}
