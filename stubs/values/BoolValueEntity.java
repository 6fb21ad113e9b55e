// Stand-in for values.BoolValueEntity, the value library's optional value under the name the code uses:
// isPresent() tells whether value() may be read. It is an optional.OptionalValue.
package values;

import optional.OptionalValue;

public interface BoolValueEntity<T> extends OptionalValue<T>
{
    @Override
    boolean isPresent();


    @Override
    default boolean hasValue()
    {
        return isPresent();
    }
}
