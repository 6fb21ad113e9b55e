// Stand-in for the XML object library's serializer under the name one copy gives it, with that copy's
// attribute and child writers (its child writer takes the context with the text).
package serializer;

public class XmlSerializer extends ObjectSerializer
{
    public interface AttributeWriter extends ObjectSerializer.AttributeWriter
    {
    }

    public interface ChildWriter extends ObjectSerializer.ChildWriter
    {
        void writeText(String text, SerializerContext context) throws SerializerException;
    }
}
