// Stand-in for the XML object library's MapBuilder: the element's value is a map of the values of its
// children of one element type, each under the key its KeyExtractor takes from it.
package builder;

import java.util.HashMap;
import java.util.Map;

import pull.ParserContext;
import serializer.ObjectSerializer;
import serializer.SerializerContext;
import serializer.SerializerException;
import xml.CodecRegistry;

public class MapBuilder<K, V> extends AbstractObjectBuilder<Map<K, V>>
{
    public interface KeyExtractor<K, V>
    {
        K extractKey(CodecRegistry<V> codec, V obj);
    }

    private final KeyExtractor<K, V> keyExtractor;
    private final CodecRegistry<V> elementType;


    public MapBuilder(KeyExtractor<K, V> keyExtractor, CodecRegistry<V> elementType)
    {
        this.keyExtractor = keyExtractor;
        this.elementType = elementType;
    }


    @Override
    public Map<K, V> get(CodecRegistry<Map<K, V>> codec, Map<K, V> recycle, ParserContext context)
    {
        if (recycle != null)
        {
            recycle.clear();
            return recycle;
        }
        return new HashMap<K, V>(16);
    }


    @SuppressWarnings("unchecked")
    @Override
    public <W> Map<K, V> update(CodecRegistry<Map<K, V>> codec, Map<K, V> object, CodecRegistry<W> property, W value, ParserContext context)
    {
        if (property == elementType)
        {
            object.put(keyExtractor.extractKey(elementType, (V) value), (V) value);
        }
        return object;
    }


    @Override
    public void writeChildren(CodecRegistry<Map<K, V>> codec, Map<K, V> object, ObjectSerializer.ChildWriter writer, SerializerContext context)
        throws SerializerException
    {
        if (object != null)
        {
            for (V value : object.values())
            {
                writer.writeChild(elementType, value, context);
            }
        }
    }
}
