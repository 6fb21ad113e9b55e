// Stand-in for the optional-value interface of a small value library (present-or-absent values):
// hasValue() tells whether a value is there, value() gives it. It is an optional.Optional (and so the
// library's shortened optional type lc.a_2), so it can be handed where either is asked for.
package optional;

public interface OptionalValue<T> extends Optional<T>
{
    /**
     * Whether a value is present.
     */
    boolean hasValue();

    /**
     * The value; throws NoSuchElementException when absent.
     */
    @Override
    T value();

    /**
     * Same as {@link #hasValue()}.
     */
    default boolean isPresent()
    {
        return hasValue();
    }

    @Override
    default boolean a()
    {
        return hasValue();
    }
}
