// Stand-in for xf.e_2, the XML object library's list builder (shortened name): the element's value is
// the list of the values of its children of the given element type, in document order.
package xf;

import java.util.ArrayList;
import java.util.List;

import builder.AbstractObjectBuilder;
import pull.ParserContext;
import serializer.ObjectSerializer;
import serializer.SerializerContext;
import serializer.SerializerException;
import xml.CodecRegistry;

public final class e_2<T> extends AbstractObjectBuilder<List<T>>
{
    private final CodecRegistry<T> elementType;

    public e_2(CodecRegistry<T> elementType)
    {
        this.elementType = elementType;
    }

    @Override
    public List<T> get(CodecRegistry<List<T>> codec, List<T> recycle, ParserContext context)
    {
        if (recycle != null)
        {
            recycle.clear();
            return recycle;
        }
        return new ArrayList<T>();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <V> List<T> update(CodecRegistry<List<T>> codec, List<T> object, CodecRegistry<V> property, V value, ParserContext context)
    {
        if (property == elementType)
        {
            object.add((T) value);
        }
        return object;
    }

    @Override
    public void writeChildren(CodecRegistry<List<T>> codec, List<T> object, ObjectSerializer.ChildWriter writer, SerializerContext context)
        throws SerializerException
    {
        if (object != null)
        {
            for (T value : object)
            {
                writer.writeChild(elementType, value, context);
            }
        }
    }
}
