// Stand-in for the library's Sink: takes values one at a time.
package sink;

public interface Sink<T>
{
    void accept(T value);
}
