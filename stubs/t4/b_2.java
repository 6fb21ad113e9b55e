// Stand-in for t4.b_2, the XML object library's property bundle (shortened name): values keyed by
// element descriptors (xml.CodecRegistry), stored under the descriptors' qualified names so a bundle can be written
// to and read back from a column.
package t4;

import java.util.HashMap;
import java.util.Map;

public final class b_2
{
    final Map<String, Object> values;

    public b_2()
    {
        this(new HashMap<String, Object>());
    }

    /**
     * A bundle of the values stored under the given qualified names, as a column reads it back.
     */
    public b_2(Map<String, Object> values)
    {
        this.values = values;
    }

    /**
     * The values by qualified name, as a column stores them.
     */
    public Map<String, Object> asMap()
    {
        return values;
    }

    @SuppressWarnings("unchecked")
    public <V> V a(xml.CodecRegistry<V> key)
    {
        return (V) values.get(key.toString());
    }

    public <V> void c(xml.CodecRegistry<V> key, V value)
    {
        values.put(key.toString(), value);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof b_2 && values.equals(((b_2) o).values);
    }

    @Override
    public int hashCode()
    {
        return values.hashCode();
    }
}
