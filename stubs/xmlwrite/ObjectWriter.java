// Stand-in for the XML object library's object writer (xmlwrite.ObjectWriter): writes an object as the
// XML element of its descriptor; it is the library's serializer.ObjectSerializer under this copy's names.
package xmlwrite;

import java.io.IOException;

import serializer.ObjectSerializer;
import serializer.SerializerException;
import xml.CodecRegistry;

public class ObjectWriter extends ObjectSerializer
{
    /**
     * Writes the value as the element of the given descriptor and ends the document.
     */
    public <T> void write(WriterContext context, CodecRegistry<T> type, T value) throws IOException, ObjectWriteException
    {
        try
        {
            serialize(context, type, value);
        }
        catch (SerializerException e)
        {
            throw new ObjectWriteException("can't write " + type, e);
        }
    }
}
