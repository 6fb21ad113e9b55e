// Stand-in for output.Writer, the XML object library's object serializer under the name this copy calls
// it; the copy calls only its ChildWriter, through which a builder writes the child elements of an object.
package output;

import xml.CodecRegistry;

public final class Writer
{
    public interface ChildWriter
    {
        /**
         * Writes the value as a child element of the given descriptor.
         */
        <V> void write(CodecRegistry<V> tag, V value, Target target) throws OutputException;
    }


    private Writer()
    {
    }
}
