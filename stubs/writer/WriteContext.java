// Stand-in for the XML object library's writer context (the copy named writer.WriteContext): hands on
// to serializer.SerializerContext.
package writer;

import serializer.SerializerContext;

public class WriteContext
{
    public final SerializerContext context;


    public WriteContext(SerializerContext context)
    {
        this.context = context;
    }
}
