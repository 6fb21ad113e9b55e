// Stand-in for the XML object library's serializer context: the element context the writer works in.
package serializer;

import xml.NamespaceContext;

public class SerializerContext
{
    private final NamespaceContext context;


    public SerializerContext(NamespaceContext context)
    {
        this.context = context;
    }


    public NamespaceContext getContext()
    {
        return context;
    }
}
