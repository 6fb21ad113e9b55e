// Stand-in for the XML object library's SetObjectBuilder: the element's value is the set of the values of
// its children of one element type.
package builder;

import java.util.HashSet;
import java.util.Set;

import pull.ParserContext;
import serializer.ObjectSerializer;
import serializer.SerializerContext;
import serializer.SerializerException;
import xml.CodecRegistry;

public class SetObjectBuilder<T> extends AbstractObjectBuilder<Set<T>>
{
    private final CodecRegistry<T> elementType;


    public SetObjectBuilder(CodecRegistry<T> elementType)
    {
        this.elementType = elementType;
    }


    @Override
    public Set<T> get(CodecRegistry<Set<T>> codec, Set<T> recycle, ParserContext context)
    {
        if (recycle != null)
        {
            recycle.clear();
            return recycle;
        }
        return new HashSet<T>(16);
    }


    @SuppressWarnings("unchecked")
    @Override
    public <V> Set<T> update(CodecRegistry<Set<T>> codec, Set<T> object, CodecRegistry<V> property, V value, ParserContext context)
    {
        if (property == elementType)
        {
            object.add((T) value);
        }
        return object;
    }


    @Override
    public void writeChildren(CodecRegistry<Set<T>> codec, Set<T> object, ObjectSerializer.ChildWriter writer, SerializerContext context)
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
