// Stand-in for app.attrs.m_2, the XML object library's reflection builder (shortened name): it creates
// an object of the given class and sets the fields annotated with an attribute (yf.a_2) or element
// (yf.b_2) name from the values read for that name.
package app.attrs;

import java.lang.reflect.Field;

public final class m_2<T>
{
    private final Class<T> type;

    public m_2(Class<T> type)
    {
        this.type = type;
    }

    public T newInstance() throws ReflectiveOperationException
    {
        return type.getDeclaredConstructor().newInstance();
    }

    /**
     * Sets the field that the attribute or child element of the given name maps to. Returns whether
     * such a field exists.
     */
    public boolean set(T object, String name, Object value) throws IllegalAccessException
    {
        for (Field field : type.getDeclaredFields())
        {
            yf.a_2 attribute = field.getAnnotation(yf.a_2.class);
            yf.b_2 element = field.getAnnotation(yf.b_2.class);
            if (attribute != null && attribute.name().equals(name) || element != null && element.name().equals(name))
            {
                field.setAccessible(true);
                if (field.getType() == int.class && value instanceof String)
                {
                    // resource references read as "@<id>"
                    String text = ((String) value).trim();
                    field.setInt(object, Integer.parseInt(text.startsWith("@") ? text.substring(1) : text));
                }
                else if (field.getType() == java.net.URI.class && value instanceof String)
                {
                    field.set(object, java.net.URI.create((String) value));
                }
                else
                {
                    field.set(object, value);
                }
                return true;
            }
        }
        return false;
    }
}
