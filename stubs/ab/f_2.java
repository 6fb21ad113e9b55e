// Stand-in for ab.f_2, a shortened HTTP library type: the type of a header, which knows the header's
// name and how a value is written as header text.
package ab;

public interface f_2<T>
{
    /**
     * The header name, such as "Content-Type".
     */
    String name();

    /**
     * The header text of the given value.
     */
    String a(T value);
}
