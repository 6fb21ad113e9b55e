// Stand-in for the XML object library's element descriptor: binds a qualified element name to the
// builder (codec) that reads and writes its value, and registers it in a context (ElementContext),
// where readers find it by name. Copies of the library name the factory methods register, key,
// create, of, withDefault, withProperty and f; each registers the same way. Without a context a descriptor
// goes into DEFAULT.
package xml;

public final class CodecRegistry<T>
{
    /**
     * The context of descriptors registered without one.
     */
    public final static ElementContext DEFAULT = new ElementContext();

    /**
     * The name of the element.
     */
    public final QName qualifiedName;

    /**
     * The name of the element, as some copies of the library call it.
     */
    public final QName name;

    /**
     * The builder (codec) of the element's value, of whatever type the reader or writer in use takes;
     * may be null.
     */
    public final Object builder;

    /**
     * The context this descriptor is registered in.
     */
    public final ElementContext context;


    private CodecRegistry(QName qualifiedName, Object builder, ElementContext context)
    {
        this.qualifiedName = qualifiedName;
        this.name = qualifiedName;
        this.builder = builder;
        this.context = context;
    }


    /**
     * Registers a descriptor for the name with the given builder in the given context.
     */
    public static <T> CodecRegistry<T> register(QName qualifiedName, Object builder, ElementContext context)
    {
        if (qualifiedName == null)
        {
            throw new IllegalArgumentException("qualifiedName must not be null");
        }
        if (context == null)
        {
            context = DEFAULT;
        }
        CodecRegistry<T> result = new CodecRegistry<T>(qualifiedName, builder, context);
        context.add(result);
        return result;
    }


    /**
     * Registers a descriptor for the name with the given builder in the default context.
     */
    public static <T> CodecRegistry<T> register(QName qualifiedName, Object builder)
    {
        return register(qualifiedName, builder, DEFAULT);
    }


    public static <T> CodecRegistry<T> f(QName qualifiedName, Object builder, ElementContext context)
    {
        return register(qualifiedName, builder, context);
    }


    public static <T> CodecRegistry<T> registerDefault(QName qualifiedName, Object builder)
    {
        return register(qualifiedName, builder, DEFAULT);
    }


    public static <T> CodecRegistry<T> key(QName qualifiedName, Object builder)
    {
        return register(qualifiedName, builder, DEFAULT);
    }


    public static <T> CodecRegistry<T> create(QName qualifiedName, Object builder)
    {
        return register(qualifiedName, builder, DEFAULT);
    }


    public static <T> CodecRegistry<T> of(QName qualifiedName, Object builder)
    {
        return register(qualifiedName, builder, DEFAULT);
    }


    public static <T> CodecRegistry<T> withDefault(QName qualifiedName, Object builder)
    {
        return register(qualifiedName, builder, DEFAULT);
    }


    public static <T> CodecRegistry<T> withProperty(QName qualifiedName, Object builder)
    {
        return register(qualifiedName, builder, DEFAULT);
    }


    public static <T> CodecRegistry<T> withProperty(QName qualifiedName, Object builder, ElementContext context)
    {
        return register(qualifiedName, builder, context);
    }


    /**
     * Registers a list element (the builder collects its children) under the local name in the given context.
     */
    public static <T> CodecRegistry<T> ofList(String name, Object builder, ElementContext context)
    {
        return register(QName.get(name), builder, context);
    }


    /**
     * Registers a value element under the local name in the context of its parent element, where the parent's
     * reader finds it.
     */
    public static <T> CodecRegistry<T> ofValue(String name, Object builder, CodecRegistry<?> parent)
    {
        return register(QName.get(name), builder, parent.context);
    }


    /**
     * The builder, as the type the caller reads it with.
     */
    @SuppressWarnings("unchecked")
    public <B> B builder()
    {
        return (B) builder;
    }


    @Override
    public String toString()
    {
        return String.valueOf(qualifiedName);
    }
}
