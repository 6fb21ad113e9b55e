// Stand-in for k8.f_2, the XML object library's value map (shortened name): values put under element
// descriptors (i), read as a map from qualified name to value (g).
package k8;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class f_2 implements Serializable
{
    private final HashMap<String, Object> values = new HashMap<String, Object>();

    public void i(xml.CodecRegistry<?> key, Object value)
    {
        values.put(key.toString(), value);
    }

    public Map<String, Object> g()
    {
        return values;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof f_2 && values.equals(((f_2) o).values);
    }

    @Override
    public int hashCode()
    {
        return values.hashCode();
    }
}
