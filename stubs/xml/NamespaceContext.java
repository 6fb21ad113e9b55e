// Stand-in for the XML object library's context, as the readers and writers see it: it finds the
// element descriptor (CodecRegistry) registered for a qualified name.
package xml;

public interface NamespaceContext
{
    /**
     * The descriptor registered for the given name in this context, or null if there is none.
     */
    <T> CodecRegistry<T> get(QName name);
}
