// Stand-in for the XML object library's AbstractCodec (the copy named codecs.AbstractCodec): a codec
// that builds its value from the element's text (read) and child elements (set), and writes it to a
// Sink (write); it hands on to the builder.ObjectBuilder calls the reader and writer make.
package codecs;

import builder.AbstractObjectBuilder;
import parsing.BaseSettings;
import parsing.ValueException;
import pull.ParserContext;
import pull.ParserException;
import serializer.ObjectSerializer;
import serializer.SerializerContext;
import serializer.SerializerException;
import writer.Serializer;
import writer.WriteContext;
import writer.WriteException;
import xml.CodecRegistry;

public abstract class AbstractCodec<T> extends AbstractObjectBuilder<T> implements Codec<T>
{
    private final static BaseSettings SETTINGS = new BaseSettings();


    /**
     * The value with the given text of the element; by default the value as it is.
     */
    public T read(CodecRegistry<T> codec, T value, String text, BaseSettings settings) throws ValueException
    {
        return value;
    }


    /**
     * The value with the given child element; by default the value as it is.
     */
    public <V> T set(CodecRegistry<T> codec, T value, CodecRegistry<V> field, V fieldValue, BaseSettings settings)
    {
        return value;
    }


    /**
     * Writes the value's content; by default nothing.
     */
    public void write(CodecRegistry<T> codec, T value, Serializer.Sink sink, WriteContext context) throws WriteException
    {
    }


    @Override
    public T update(CodecRegistry<T> codec, T object, String text, ParserContext context) throws ParserException
    {
        try
        {
            return read(codec, object, text, SETTINGS);
        }
        catch (ValueException e)
        {
            throw new ParserException(e.getMessage(), e);
        }
    }


    @Override
    public <V> T update(CodecRegistry<T> codec, T object, CodecRegistry<V> property, V value, ParserContext context)
    {
        return set(codec, object, property, value, SETTINGS);
    }


    @Override
    public void writeChildren(CodecRegistry<T> codec, T object, final ObjectSerializer.ChildWriter writer, final SerializerContext context)
        throws SerializerException
    {
        try
        {
            write(codec, object, new Serializer.Sink()
            {
                @Override
                public void text(String text, WriteContext writeContext) throws WriteException
                {
                    try
                    {
                        writer.writeText(text);
                    }
                    catch (SerializerException e)
                    {
                        throw new WriteException(e.getMessage(), e);
                    }
                }


                @Override
                public <V> void property(CodecRegistry<V> property, V value, WriteContext writeContext) throws WriteException
                {
                    try
                    {
                        writer.writeChild(property, value, context);
                    }
                    catch (SerializerException e)
                    {
                        throw new WriteException(e.getMessage(), e);
                    }
                }
            }, new WriteContext(context));
        }
        catch (WriteException e)
        {
            throw new SerializerException(e.getMessage(), e);
        }
    }
}
