package holder;

/**
 * Holds a value of type T.
 */
public interface ValueHolder<T>
{
    T value();
}
