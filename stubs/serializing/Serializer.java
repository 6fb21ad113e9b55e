// Stand-in for the XML object library's serializer (the copy named serializing.Serializer): what a
// converter writes attributes and content to.
package serializing;

import xml.QName;

public final class Serializer
{
    public interface AttributeWriter
    {
        void writeAttribute(QName name, String value, SerializerContext context) throws SerializerException;
    }


    public interface ContentWriter
    {
        void writeText(String text, SerializerContext context) throws SerializerException;
    }


    private Serializer()
    {
    }
}
