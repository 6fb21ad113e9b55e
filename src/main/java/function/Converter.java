package function;

/**
 * Converts a value of type F into a value of type T.
 */
public interface Converter<F, T>
{
    T value(F from);
}
