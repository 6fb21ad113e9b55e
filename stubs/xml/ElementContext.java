// Stand-in for the XML object library's context: the set of element descriptors (CodecRegistry) that
// were registered together, looked up by qualified name when XML is read.
package xml;

import java.util.HashMap;
import java.util.Map;

public class ElementContext implements NamespaceContext
{
    private final Map<QName, CodecRegistry<?>> descriptors = new HashMap<QName, CodecRegistry<?>>(32);


    /**
     * Adds a descriptor to this context; a later descriptor for the same name takes its place.
     */
    void add(CodecRegistry<?> descriptor)
    {
        synchronized (descriptors)
        {
            descriptors.put(descriptor.qualifiedName, descriptor);
        }
    }


    @SuppressWarnings("unchecked")
    @Override
    public <T> CodecRegistry<T> get(QName name)
    {
        synchronized (descriptors)
        {
            return (CodecRegistry<T>) descriptors.get(name);
        }
    }
}
