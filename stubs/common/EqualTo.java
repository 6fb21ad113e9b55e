// Stand-in for the predicate library's EqualTo: holds for values equal to the given one.
package common;

import java.util.function.Predicate;

public final class EqualTo implements Predicate<Object>
{
    private final Object value;


    public EqualTo(Object value)
    {
        this.value = value;
    }


    @Override
    public boolean test(Object other)
    {
        return value == null ? other == null : value.equals(other);
    }
}
