// Stand-in for app.attrs.m_2, the XML object library's reflection builder (shortened name): it creates
// an object of the given class and sets the fields annotated with an attribute name (yf.a_2) from the
// element's attributes and those annotated with an element name (yf.b_2) from its child elements.
package app.attrs;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;

import builder.AbstractObjectBuilder;
import pull.ParserContext;
import pull.ParserException;
import xml.CodecRegistry;
import xml.QName;

public final class m_2<T> extends AbstractObjectBuilder<T>
{
    private final Class<T> type;

    public m_2(Class<T> type)
    {
        this.type = type;
    }

    @Override
    public T get(CodecRegistry<T> codec, T recycle, ParserContext context) throws ParserException
    {
        try
        {
            return type.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new ParserException("can't create " + type.getName(), e);
        }
    }

    @Override
    public T update(CodecRegistry<T> codec, T object, QName attribute, String value, ParserContext context) throws ParserException
    {
        Field field = attribute.namespace == null ? field(yf.a_2.class, attribute.name) : null;
        if (field != null)
        {
            set(field, object, value);
        }
        return object;
    }

    @Override
    public <V> T update(CodecRegistry<T> codec, T object, CodecRegistry<V> property, V value, ParserContext context) throws ParserException
    {
        Field field = field(yf.b_2.class, property.qualifiedName.name);
        if (field != null)
        {
            set(field, object, value);
        }
        return object;
    }

    private Field field(Class<? extends Annotation> annotation, String name)
    {
        for (Field field : type.getDeclaredFields())
        {
            Annotation a = field.getAnnotation(annotation);
            String fieldName = a instanceof yf.a_2 ? ((yf.a_2) a).name() : a instanceof yf.b_2 ? ((yf.b_2) a).name() : null;
            if (name.equals(fieldName) && !Modifier.isStatic(field.getModifiers()))
            {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    private static void set(Field field, Object object, Object value) throws ParserException
    {
        Class<?> fieldType = field.getType();
        try
        {
            if (value instanceof String && fieldType != String.class)
            {
                String text = ((String) value).trim();
                if (fieldType == URI.class)
                {
                    field.set(object, URI.create(text));
                }
                else if (fieldType == int.class || fieldType == Integer.class)
                {
                    // resource references read as "@<id>"
                    field.set(object, Integer.parseInt(text.startsWith("@") ? text.substring(1) : text));
                }
                else if (fieldType == boolean.class || fieldType == Boolean.class)
                {
                    field.set(object, "true".equalsIgnoreCase(text) || "1".equals(text));
                }
                else
                {
                    throw new ParserException("can't set " + fieldType.getName() + " from " + value);
                }
            }
            else
            {
                field.set(object, value);
            }
        }
        catch (IllegalAccessException | IllegalArgumentException e)
        {
            throw new ParserException("invalid value for " + field.getName() + ": " + value, e);
        }
    }
}
