// Stand-in for the content-provider library's query arguments: empty() is the absent sort order.
package args;

import optional.OptionalValue;
import optionals.Absent;

public final class Arguments
{
    public static <T> OptionalValue<T> empty()
    {
        return Absent.absent();
    }

    private Arguments()
    {
    }
}
