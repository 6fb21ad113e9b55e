// Stand-in for ag.Serializer, the XML object library's object serializer (shortened name), with the names
// its copy gives the attribute writer (Writer.write) and the child writer (Reader.read).
package ag;

import serializer.ObjectSerializer;
import xml.CodecRegistry;
import xml.QName;

public class Serializer extends ObjectSerializer
{
    public interface Writer
    {
        void write(QName name, String value, Context context) throws SerializeException;
    }

    public interface Reader
    {
        <V> void read(CodecRegistry<V> codec, V value, Context context) throws SerializeException;
    }
}
