// Stand-in for cd.a_2, a shortened library type: a generator of a value that may fail with E.
package cd;

public interface a_2<T, E extends Exception>
{
    T value() throws E;
}
