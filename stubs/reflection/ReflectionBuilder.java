// Stand-in for the XML object library's reflection builder: creates an object of the given class and sets
// the fields annotated with an attribute name (annotation.Attribute) from the element's attributes,
// converted to the field's type (String, URI, boolean, int, long). Read from an XML resource, a value that
// refers to a resource ("@" and its id) is looked up.
package reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;

import builder.AbstractObjectBuilder;
import pull.ParserContext;
import pull.ParserException;
import serializer.ObjectSerializer;
import serializer.SerializerContext;
import serializer.SerializerException;
import xml.CodecRegistry;
import xml.QName;

public class ReflectionBuilder<T> extends AbstractObjectBuilder<T>
{
    private final Class<T> type;


    public ReflectionBuilder(Class<T> type)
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


    private Field field(String name)
    {
        for (Field field : type.getDeclaredFields())
        {
            annotation.Attribute attribute = field.getAnnotation(annotation.Attribute.class);
            if (attribute != null && attribute.name().equals(name) && !Modifier.isStatic(field.getModifiers()))
            {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }


    @Override
    public T update(CodecRegistry<T> codec, T object, QName attribute, String value, ParserContext context) throws ParserException
    {
        Field field = attribute.namespace == null ? field(attribute.name) : null;
        if (field == null)
        {
            return object;
        }
        Class<?> fieldType = field.getType();
        if (value != null && value.startsWith("@") && context instanceof f7.ResourceSettings && ((f7.ResourceSettings) context).getResources() != null)
        {
            value = resourceValue(((f7.ResourceSettings) context).getResources(), value, fieldType);
        }
        try
        {
            if (fieldType == String.class)
            {
                field.set(object, value);
            }
            else if (fieldType == URI.class)
            {
                field.set(object, URI.create(value.trim()));
            }
            else if (fieldType == boolean.class || fieldType == Boolean.class)
            {
                field.set(object, "true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()));
            }
            else if (fieldType == int.class || fieldType == Integer.class)
            {
                field.set(object, Integer.parseInt(value.trim()));
            }
            else if (fieldType == long.class || fieldType == Long.class)
            {
                field.set(object, Long.parseLong(value.trim()));
            }
            else
            {
                throw new ParserException("can't set " + fieldType.getName() + " from attribute " + attribute);
            }
        }
        catch (IllegalAccessException | IllegalArgumentException e)
        {
            throw new ParserException("invalid value of attribute " + attribute + ": " + value, e);
        }
        return object;
    }


    private static String resourceValue(android.content.res.Resources resources, String value, Class<?> fieldType)
    {
        int id;
        try
        {
            id = Integer.parseInt(value.substring(1));
        }
        catch (NumberFormatException e)
        {
            return value;
        }
        if (fieldType == boolean.class || fieldType == Boolean.class)
        {
            return Boolean.toString(resources.getBoolean(id));
        }
        if (fieldType == int.class || fieldType == Integer.class)
        {
            return Integer.toString(resources.getInteger(id));
        }
        return resources.getString(id);
    }


    @Override
    public void writeAttributes(CodecRegistry<T> codec, T object, ObjectSerializer.AttributeWriter writer, SerializerContext context)
        throws SerializerException
    {
        if (object == null)
        {
            return;
        }
        for (Field field : type.getDeclaredFields())
        {
            annotation.Attribute attribute = field.getAnnotation(annotation.Attribute.class);
            if (attribute != null && !Modifier.isStatic(field.getModifiers()))
            {
                try
                {
                    field.setAccessible(true);
                    Object value = field.get(object);
                    writer.writeAttribute(QName.get(attribute.name()), value == null ? null : value.toString(), context);
                }
                catch (IllegalAccessException e)
                {
                    throw new SerializerException("can't read field " + field.getName(), e);
                }
            }
        }
    }
}
