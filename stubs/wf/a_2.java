// Stand-in for wf.a_2, the XML object library's element descriptor (shortened name): an element name
// with the builder of its value, registered in a context (as an xml.CodecRegistry) where readers find
// it by name. Descriptors also serve as the keys of property maps.
package wf;

import xml.CodecRegistry;
import xml.ElementContext;
import xml.QName;

public final class a_2<T>
{
    /**
     * The registration of this descriptor in its context.
     */
    public final CodecRegistry<T> registry;

    private a_2(CodecRegistry<T> registry)
    {
        this.registry = registry;
    }

    /**
     * Registers the element name with the given builder in the given context (the default context if
     * null).
     */
    public static <T> a_2<T> f(QName name, Object builder, ElementContext context)
    {
        return new a_2<T>(CodecRegistry.<T>register(name, builder, context));
    }

    public QName name()
    {
        return registry.qualifiedName;
    }

    public Object builder()
    {
        return registry.builder;
    }

    @Override
    public String toString()
    {
        return String.valueOf(registry.qualifiedName);
    }
}
