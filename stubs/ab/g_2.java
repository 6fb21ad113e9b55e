// Stand-in for ab.g_2, a shortened HTTP library type: the headers of a request or response.
package ab;

import java.util.List;

public interface g_2 extends Iterable<e_2<?>>
{
    /**
     * All values of the list header of the given type, merged into one header (empty when none is
     * given).
     */
    <T> e_2<List<T>> c(i_2<T> type);

    /**
     * These headers with the given header added, replacing any header of the same name.
     */
    <T> g_2 g(e_2<T> header);

    /**
     * The header of the given single-value type; throws NoSuchElementException when there is none.
     */
    <T> e_2<T> i(j_2<T> type);

    /**
     * Whether a header of the given type is present.
     */
    boolean j(f_2<?> type);
}
