// Stand-in for the value library's defaultable value: an optional value that can also be read with a
// default.
package defaulting;

import optional.OptionalValue;

public interface DefaultableValue<T> extends OptionalValue<T>
{
}
