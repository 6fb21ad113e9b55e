// Stand-in for output.Target, the XML object library's serializer context under the name this copy calls
// it: the element context an object is written in.
package output;

import serializer.SerializerContext;
import xml.NamespaceContext;

public class Target extends SerializerContext
{
    public Target(NamespaceContext context)
    {
        super(context);
    }
}
