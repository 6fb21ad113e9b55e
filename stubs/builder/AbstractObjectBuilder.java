// Stand-in for the XML object library's AbstractObjectBuilder: an ObjectBuilder that ignores everything
// it is not told to handle (subclasses override what they need).
package builder;

import pull.ParserContext;
import pull.ParserException;
import serializer.ObjectSerializer;
import serializer.SerializerContext;
import serializer.SerializerException;
import xml.CodecRegistry;
import xml.QName;

public abstract class AbstractObjectBuilder<T> implements ObjectBuilder<T>
{
    @Override
    public T get(CodecRegistry<T> codec, T recycle, ParserContext context) throws ParserException
    {
        return recycle;
    }


    @Override
    public T update(CodecRegistry<T> codec, T object, QName attribute, String value, ParserContext context) throws ParserException
    {
        return object;
    }


    @Override
    public <V> T update(CodecRegistry<T> codec, T object, CodecRegistry<V> property, V value, ParserContext context) throws ParserException
    {
        return object;
    }


    @Override
    public T update(CodecRegistry<T> codec, T object, String text, ParserContext context) throws ParserException
    {
        return object;
    }


    @Override
    public T finish(CodecRegistry<T> codec, T object, ParserContext context) throws ParserException
    {
        return object;
    }


    @Override
    public void writeAttributes(CodecRegistry<T> codec, T object, ObjectSerializer.AttributeWriter writer, SerializerContext context)
        throws SerializerException
    {
    }


    @Override
    public void writeChildren(CodecRegistry<T> codec, T object, ObjectSerializer.ChildWriter writer, SerializerContext context)
        throws SerializerException
    {
    }
}
