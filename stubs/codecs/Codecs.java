// Stand-in for the XML object library's codec collection (the copy named codecs.Codecs).
package codecs;

import parsing.BaseSettings;
import writer.Serializer;
import writer.WriteContext;
import writer.WriteException;
import xml.CodecRegistry;

public final class Codecs
{
    /**
     * The element's value is its text.
     */
    public final static Codec<String> STRING = new AbstractCodec<String>()
    {
        @Override
        public String read(CodecRegistry<String> codec, String value, String text, BaseSettings settings)
        {
            return value == null ? text : value + text;
        }


        @Override
        public void write(CodecRegistry<String> codec, String value, Serializer.Sink sink, WriteContext context) throws WriteException
        {
            if (value != null)
            {
                sink.text(value, context);
            }
        }
    };


    private Codecs()
    {
    }
}
