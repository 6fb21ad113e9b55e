// Stand-in for i7.Resolver, the XML object library's reference resolver (shortened name): the value a
// named reference in a text stands for.
package i7;

public interface Resolver
{
    /**
     * The value of the named reference, or null if it has none.
     */
    CharSequence resolve(String name);
}
