// Stand-in for the XML object library's abstract builder under the names one copy gives the steps: get,
// addAttribute, addChild, addText, finish (with parser.BaseSettings) and writeAttributes/writeChildren
// with XmlSerializer's writers. It is an ObjectBuilder, so every reader and writer of the library takes it.
package builder;

import parser.BaseSettings;
import parser.ParserException;
import pull.ParserContext;
import serializer.ObjectSerializer;
import serializer.SerializerContext;
import serializer.SerializerException;
import serializer.XmlSerializer;
import xml.CodecRegistry;
import xml.QName;

public abstract class AbstractXmlObjectBuilder<T> extends AbstractObjectBuilder<T> implements XmlObjectBuilder<T>
{
    public T get(CodecRegistry<T> codec, T instance, BaseSettings settings) throws ParserException
    {
        return instance;
    }


    public T addAttribute(CodecRegistry<T> codec, T instance, QName name, String value, BaseSettings settings) throws ParserException
    {
        return instance;
    }


    public <V> T addChild(CodecRegistry<T> codec, T instance, CodecRegistry<V> child, V value, BaseSettings settings) throws ParserException
    {
        return instance;
    }


    public T addText(CodecRegistry<T> codec, T instance, String text, BaseSettings settings) throws ParserException
    {
        return instance;
    }


    public T finish(CodecRegistry<T> codec, T instance, BaseSettings settings) throws ParserException
    {
        return instance;
    }


    public void writeAttributes(CodecRegistry<T> codec, T object, XmlSerializer.AttributeWriter writer, SerializerContext context)
        throws SerializerException
    {
    }


    public void writeChildren(CodecRegistry<T> codec, T object, XmlSerializer.ChildWriter writer, SerializerContext context) throws SerializerException
    {
    }


    private static BaseSettings settings(ParserContext context)
    {
        return context instanceof BaseSettings ? (BaseSettings) context : new zf.BaseSettings(context.getParser(), context.getContext());
    }


    @Override
    public T get(CodecRegistry<T> codec, T recycle, ParserContext context) throws pull.ParserException
    {
        return get(codec, recycle, settings(context));
    }


    @Override
    public T update(CodecRegistry<T> codec, T object, QName attribute, String value, ParserContext context) throws pull.ParserException
    {
        return addAttribute(codec, object, attribute, value, settings(context));
    }


    @Override
    public <V> T update(CodecRegistry<T> codec, T object, CodecRegistry<V> property, V value, ParserContext context) throws pull.ParserException
    {
        return addChild(codec, object, property, value, settings(context));
    }


    @Override
    public T update(CodecRegistry<T> codec, T object, String text, ParserContext context) throws pull.ParserException
    {
        return addText(codec, object, text, settings(context));
    }


    @Override
    public T finish(CodecRegistry<T> codec, T object, ParserContext context) throws pull.ParserException
    {
        return finish(codec, object, settings(context));
    }


    @Override
    public void writeAttributes(CodecRegistry<T> codec, T object, ObjectSerializer.AttributeWriter writer, SerializerContext context)
        throws SerializerException
    {
        writeAttributes(codec, object, (XmlSerializer.AttributeWriter) writer, context);
    }


    @Override
    public void writeChildren(CodecRegistry<T> codec, T object, ObjectSerializer.ChildWriter writer, SerializerContext context)
        throws SerializerException
    {
        writeChildren(codec, object, (XmlSerializer.ChildWriter) writer, context);
    }
}
