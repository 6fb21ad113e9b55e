// Stand-in for ag.Context, the XML object library's serializer context (shortened name).
package ag;

import serializer.SerializerContext;
import xml.NamespaceContext;

public class Context extends SerializerContext
{
    public Context(NamespaceContext context)
    {
        super(context);
    }
}
