package single;

/**
 * A single value.
 */
public interface Single<T>
{
    T value();
}
