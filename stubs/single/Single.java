// Stand-in for single.Single, the value library's single value: value() gives it.
package single;

public interface Single<T>
{
    T value();
}
