// Stand-in for the value library's single value: value() gives it.
package function;

public interface Supplier<T>
{
    T value();
}
