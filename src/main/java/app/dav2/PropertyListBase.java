/*
 * Collects property registries as keys of a lazily created map, each with a null value for now.
 */
package app.dav2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import xml.CodecRegistry;
import zf.PropertyHolder;

public abstract class PropertyListBase implements PropertyHolder
{
    protected Map<CodecRegistry<?>, Object> properties;

    public PropertyListBase addProperty(CodecRegistry<?> property)
    {
        if (properties == null)
        {
            properties = new HashMap<CodecRegistry<?>, Object>(16);
        }
        // Adding the same registry twice keeps a single entry.
        properties.put(property, null);
        return this;
    }

    public Set<CodecRegistry<?>> getProperties()
    {
        // Null when nothing was added; otherwise a read-only view that follows later additions.
        return properties == null ? null : Collections.unmodifiableSet(properties.keySet());
    }
}
