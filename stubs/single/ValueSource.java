// Stand-in for the value library's single value source: gives a value each time it is asked.
package single;

public interface ValueSource<T>
{
    T value();
}
