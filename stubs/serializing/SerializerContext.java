// Stand-in for the XML object library's writer context (the copy named serializing.SerializerContext):
// hands on to serializer.SerializerContext.
package serializing;

public class SerializerContext
{
    public final serializer.SerializerContext context;


    public SerializerContext(serializer.SerializerContext context)
    {
        this.context = context;
    }
}
