// Stand-in for xf.MapProperty, the XML object library's descriptor map builder (shortened name): the
// element's value maps each child's descriptor to the child's value.
package xf;

import java.util.HashMap;
import java.util.Map;

import ag.Context;
import ag.SerializeException;
import ag.Serializer;
import xml.CodecRegistry;
import zf.BaseSettings;

public class MapProperty extends Property<Map<CodecRegistry<?>, Object>>
{
    private final int capacity;


    public MapProperty(int capacity)
    {
        this.capacity = capacity;
    }


    @Override
    public Map<CodecRegistry<?>, Object> create(CodecRegistry<Map<CodecRegistry<?>, Object>> root, Map<CodecRegistry<?>, Object> existing,
        BaseSettings settings)
    {
        if (existing != null)
        {
            existing.clear();
            return existing;
        }
        return new HashMap<CodecRegistry<?>, Object>(capacity);
    }


    @Override
    public <V> Map<CodecRegistry<?>, Object> merge(CodecRegistry<Map<CodecRegistry<?>, Object>> root, Map<CodecRegistry<?>, Object> value,
        CodecRegistry<V> key, V attribute, BaseSettings settings)
    {
        value.put(key, attribute);
        return value;
    }


    @SuppressWarnings("unchecked")
    @Override
    public void writeChildren(CodecRegistry<Map<CodecRegistry<?>, Object>> root, Map<CodecRegistry<?>, Object> value, Serializer.Reader reader,
        Context context) throws SerializeException
    {
        if (value != null)
        {
            for (Map.Entry<CodecRegistry<?>, Object> entry : value.entrySet())
            {
                reader.read((CodecRegistry<Object>) entry.getKey(), entry.getValue(), context);
            }
        }
    }
}
