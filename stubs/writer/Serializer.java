// Stand-in for the XML object library's serializer (the copy named writer.Serializer): what a codec
// writes an element's content to.
package writer;

import xml.CodecRegistry;

public final class Serializer
{
    /**
     * The content of the element being written: text, or child elements.
     */
    public interface Sink
    {
        void text(String text, WriteContext context) throws WriteException;


        <V> void property(CodecRegistry<V> property, V value, WriteContext context) throws WriteException;
    }


    private Serializer()
    {
    }
}
