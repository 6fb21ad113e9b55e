// Stand-in for accumulating.Accumulator, the XML object library's base of object builders under the names
// this copy calls its steps: begin (the object an element is read into, maybe a recycled one), accumulate
// (a child element's value is added) and serialize (the children are written). It is a builder.ObjectBuilder,
// so an element descriptor (CodecRegistry) can read and write with it: values handed back through
// settings.BaseSettings.record go to the parser context for reuse.
package accumulating;

import builder.ObjectBuilder;
import output.OutputException;
import output.Target;
import output.Writer;
import pull.ParserContext;
import serializer.ObjectSerializer;
import serializer.SerializerContext;
import serializer.SerializerException;
import settings.BaseSettings;
import xml.CodecRegistry;
import xml.QName;

public abstract class Accumulator<T> implements ObjectBuilder<T>
{
    public T begin(CodecRegistry<T> tag, T value, BaseSettings settings)
    {
        return value;
    }


    public <V> T accumulate(CodecRegistry<T> tag, T value, CodecRegistry<V> childTag, V childValue, BaseSettings settings)
    {
        return value;
    }


    public void serialize(CodecRegistry<T> tag, T value, Writer.ChildWriter writer, Target target) throws OutputException
    {
    }


    @Override
    public final T get(CodecRegistry<T> codec, T recycle, ParserContext context)
    {
        return begin(codec, recycle, new ContextSettings(context));
    }


    @Override
    public final T update(CodecRegistry<T> codec, T object, QName attribute, String value, ParserContext context)
    {
        return object;
    }


    @Override
    public final <V> T update(CodecRegistry<T> codec, T object, CodecRegistry<V> property, V value, ParserContext context)
    {
        return accumulate(codec, object, property, value, new ContextSettings(context));
    }


    @Override
    public final T update(CodecRegistry<T> codec, T object, String text, ParserContext context)
    {
        return object;
    }


    @Override
    public final T finish(CodecRegistry<T> codec, T object, ParserContext context)
    {
        return object;
    }


    @Override
    public final void writeAttributes(CodecRegistry<T> codec, T object, ObjectSerializer.AttributeWriter writer, SerializerContext context)
    {
    }


    @Override
    public final void writeChildren(CodecRegistry<T> codec, T object, final ObjectSerializer.ChildWriter writer, SerializerContext context)
        throws SerializerException
    {
        try
        {
            serialize(codec, object, new Writer.ChildWriter()
            {
                @Override
                public <V> void write(CodecRegistry<V> tag, V value, Target target) throws OutputException
                {
                    try
                    {
                        writer.writeChild(tag, value, target);
                    }
                    catch (SerializerException e)
                    {
                        throw new OutputException("can't write " + tag, e);
                    }
                }
            }, context instanceof Target ? (Target) context : new Target(context.getContext()));
        }
        catch (OutputException e)
        {
            throw new SerializerException("can't write " + codec, e);
        }
    }


    /**
     * The settings a parser context gives: recorded values are handed back to it for reuse.
     */
    private static final class ContextSettings extends BaseSettings
    {
        private final ParserContext context;


        ContextSettings(ParserContext context)
        {
            this.context = context;
        }


        @Override
        public <V> void record(CodecRegistry<V> type, V value)
        {
            context.recycle(type, value);
        }
    }
}
