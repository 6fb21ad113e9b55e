// Stand-in for the XML object library's value converter (the copy named converter.ValueConverter): a
// codec that makes the element's value from its text (parse) and writes it back (writeAttributes,
// writeChildren); it hands on to the builder.ObjectBuilder calls the reader and writer make.
package converter;

import builder.AbstractObjectBuilder;
import parsing.BaseSettings;
import pull.ParserContext;
import serializer.ObjectSerializer;
import serializer.SerializerContext;
import serializer.SerializerException;
import serializing.Serializer;
import xml.CodecRegistry;
import xml.QName;

public abstract class ValueConverter<T> extends AbstractObjectBuilder<T>
{
    private final static BaseSettings SETTINGS = new BaseSettings();


    /**
     * The value of the given text.
     */
    public abstract T parse(CodecRegistry<T> property, T value, String text, BaseSettings settings);


    /**
     * Writes the attributes of the value's element; by default none.
     */
    public void writeAttributes(CodecRegistry<T> property, T value, Serializer.AttributeWriter writer, serializing.SerializerContext context)
        throws serializing.SerializerException
    {
    }


    /**
     * Writes the content of the value's element; by default its string form.
     */
    public void writeChildren(CodecRegistry<T> property, T value, Serializer.ContentWriter writer, serializing.SerializerContext context)
        throws serializing.SerializerException
    {
        if (value != null)
        {
            writer.writeText(value.toString(), context);
        }
    }


    @Override
    public T update(CodecRegistry<T> codec, T object, String text, ParserContext context)
    {
        return parse(codec, object, text, SETTINGS);
    }


    @Override
    public void writeAttributes(CodecRegistry<T> codec, T object, final ObjectSerializer.AttributeWriter writer, final SerializerContext context)
        throws SerializerException
    {
        try
        {
            writeAttributes(codec, object, new Serializer.AttributeWriter()
            {
                @Override
                public void writeAttribute(QName name, String value, serializing.SerializerContext c) throws serializing.SerializerException
                {
                    try
                    {
                        writer.writeAttribute(name, value, context);
                    }
                    catch (SerializerException e)
                    {
                        throw new serializing.SerializerException(e.getMessage(), e);
                    }
                }
            }, new serializing.SerializerContext(context));
        }
        catch (serializing.SerializerException e)
        {
            throw new SerializerException(e.getMessage(), e);
        }
    }


    @Override
    public void writeChildren(CodecRegistry<T> codec, T object, final ObjectSerializer.ChildWriter writer, SerializerContext context)
        throws SerializerException
    {
        try
        {
            writeChildren(codec, object, new Serializer.ContentWriter()
            {
                @Override
                public void writeText(String text, serializing.SerializerContext c) throws serializing.SerializerException
                {
                    try
                    {
                        writer.writeText(text);
                    }
                    catch (SerializerException e)
                    {
                        throw new serializing.SerializerException(e.getMessage(), e);
                    }
                }
            }, new serializing.SerializerContext(context));
        }
        catch (serializing.SerializerException e)
        {
            throw new SerializerException(e.getMessage(), e);
        }
    }
}
