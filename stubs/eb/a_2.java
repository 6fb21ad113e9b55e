// Stand-in for eb.a_2, a shortened library class: the predicate of strings equal to the given one,
// ignoring case (as header names are compared); null never matches.
package eb;

import java.util.function.Predicate;

public final class a_2 implements Predicate<String>
{
    private final String value;


    public a_2(String value)
    {
        this.value = value;
    }


    @Override
    public boolean test(String candidate)
    {
        return value.equalsIgnoreCase(candidate);
    }
}
