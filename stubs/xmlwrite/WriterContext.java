// Stand-in for the XML object library's writer context (xmlwrite.WriterContext): the element context the
// writer works in (a serializer.SerializerContext).
package xmlwrite;

import serializer.SerializerContext;
import xml.NamespaceContext;

public class WriterContext extends SerializerContext
{
    public WriterContext(NamespaceContext context)
    {
        super(context);
    }
}
