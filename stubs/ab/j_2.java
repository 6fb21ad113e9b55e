// Stand-in for ab.j_2, a shortened HTTP library type: the type of a header that has one value.
package ab;

public interface j_2<T> extends f_2<T>
{
    /**
     * The header of the given header text, parsed by this type.
     */
    e_2<T> b(String headerText);
}
