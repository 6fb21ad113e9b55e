// Stand-in for the XML object library's StringObjectBuilder: the element's value is its text.
package builder;

import pull.ParserContext;
import serializer.ObjectSerializer;
import serializer.SerializerContext;
import serializer.SerializerException;
import xml.CodecRegistry;

public class StringObjectBuilder extends AbstractObjectBuilder<String>
{
    public final static StringObjectBuilder INSTANCE = new StringObjectBuilder();


    @Override
    public String get(CodecRegistry<String> codec, String recycle, ParserContext context)
    {
        return null;
    }


    @Override
    public String update(CodecRegistry<String> codec, String object, String text, ParserContext context)
    {
        return object == null ? text : object + text;
    }


    @Override
    public void writeChildren(CodecRegistry<String> codec, String object, ObjectSerializer.ChildWriter writer, SerializerContext context)
        throws SerializerException
    {
        if (object != null)
        {
            writer.writeText(object);
        }
    }
}
