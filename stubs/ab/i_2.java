// Stand-in for ab.i_2, a shortened HTTP library type: the type of a header that holds a list of values
// and may be given several times; its values are merged.
package ab;

import java.util.List;

public interface i_2<T> extends f_2<List<T>>
{
    /**
     * The header with the given values.
     */
    e_2<List<T>> c(List<T> values);

    /**
     * The header of the given header text, parsed by this type.
     */
    e_2<List<T>> b(String headerText);

    /**
     * One header with the values of both headers, first those of {@code first}.
     */
    e_2<List<T>> d(e_2<List<T>> first, e_2<List<T>> second);
}
