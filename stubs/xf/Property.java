// Stand-in for xf.Property, the XML object library's object builder under the names its copy gives the
// steps: create, read (an attribute), merge (a child element), fallback (the text), finish; write (the
// attributes) and writeChildren. It is an ObjectBuilder, so every reader and writer of the library takes it.
package xf;

import ag.Context;
import ag.SerializeException;
import ag.Serializer;
import builder.AbstractObjectBuilder;
import pull.ParserContext;
import serializer.ObjectSerializer;
import serializer.SerializerContext;
import serializer.SerializerException;
import xml.CodecRegistry;
import xml.QName;
import zf.BaseSettings;

public abstract class Property<T> extends AbstractObjectBuilder<T>
{
    public T create(CodecRegistry<T> root, T existing, BaseSettings settings)
    {
        return existing;
    }


    public T read(CodecRegistry<T> root, T value, QName name, String content, BaseSettings settings)
    {
        return value;
    }


    public <V> T merge(CodecRegistry<T> root, T value, CodecRegistry<V> key, V attribute, BaseSettings settings)
    {
        return value;
    }


    public T fallback(CodecRegistry<T> root, T inner, String text, BaseSettings settings)
    {
        return inner;
    }


    public T finish(CodecRegistry<T> root, T inner, BaseSettings settings)
    {
        return inner;
    }


    public void write(CodecRegistry<T> root, T value, Serializer.Writer writer, Context context) throws SerializeException
    {
    }


    public void writeChildren(CodecRegistry<T> root, T value, Serializer.Reader reader, Context context) throws SerializeException
    {
    }


    private static BaseSettings settings(ParserContext context)
    {
        return context instanceof BaseSettings ? (BaseSettings) context : new BaseSettings(context.getParser(), context.getContext());
    }


    private static Context context(SerializerContext context)
    {
        return context instanceof Context ? (Context) context : new Context(context.getContext());
    }


    @Override
    public T get(CodecRegistry<T> codec, T recycle, ParserContext context)
    {
        return create(codec, recycle, settings(context));
    }


    @Override
    public T update(CodecRegistry<T> codec, T object, QName attribute, String value, ParserContext context)
    {
        return read(codec, object, attribute, value, settings(context));
    }


    @Override
    public <V> T update(CodecRegistry<T> codec, T object, CodecRegistry<V> property, V value, ParserContext context)
    {
        return merge(codec, object, property, value, settings(context));
    }


    @Override
    public T update(CodecRegistry<T> codec, T object, String text, ParserContext context)
    {
        return fallback(codec, object, text, settings(context));
    }


    @Override
    public T finish(CodecRegistry<T> codec, T object, ParserContext context)
    {
        return finish(codec, object, settings(context));
    }


    @Override
    public void writeAttributes(CodecRegistry<T> codec, T object, ObjectSerializer.AttributeWriter writer, SerializerContext context)
        throws SerializerException
    {
        write(codec, object, (Serializer.Writer) writer, context(context));
    }


    @Override
    public void writeChildren(CodecRegistry<T> codec, T object, ObjectSerializer.ChildWriter writer, SerializerContext context)
        throws SerializerException
    {
        writeChildren(codec, object, (Serializer.Reader) writer, context(context));
    }
}
