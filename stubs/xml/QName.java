// Stand-in for the XML object library's qualified name (a namespace and a local name). Instances are
// cached, so the same name always gives the same object and names can be compared with == as well as
// equals(). Older copies of the library name the two parts namespaceUri/localPart or namespace/localName;
// those fields hold the same two values.
package xml;

import java.util.HashMap;
import java.util.Map;

public final class QName
{
    private final static Map<String, Map<String, QName>> CACHE = new HashMap<String, Map<String, QName>>(32);

    /**
     * The namespace, or null for a name without a namespace.
     */
    public final String namespace;

    /**
     * The local name.
     */
    public final String name;

    /**
     * The namespace, as older copies of the library call it.
     */
    public final String namespaceUri;

    /**
     * The local name, as older copies of the library call it.
     */
    public final String localPart;

    /**
     * The local name, as older copies of the library call it.
     */
    public final String localName;


    private QName(String namespace, String name)
    {
        this.namespace = namespace;
        this.name = name;
        this.namespaceUri = namespace;
        this.localPart = name;
        this.localName = name;
    }


    /**
     * The name without a namespace.
     *
     * @throws IllegalArgumentException
     *             if the name is not a valid XML name.
     */
    public static QName get(String name)
    {
        return get(null, name);
    }


    /**
     * The name in the given namespace (null or "" for none).
     *
     * @throws IllegalArgumentException
     *             if the name is not a valid XML name.
     */
    public static QName get(String namespace, String name)
    {
        if (!isValidName(name))
        {
            throw new IllegalArgumentException("Invalid XML name: '" + name + "'");
        }
        if (namespace != null && namespace.length() == 0)
        {
            namespace = null;
        }
        synchronized (CACHE)
        {
            Map<String, QName> names = CACHE.get(namespace);
            if (names == null)
            {
                names = new HashMap<String, QName>(16);
                CACHE.put(namespace, names);
            }
            QName result = names.get(name);
            if (result == null)
            {
                result = new QName(namespace, name);
                names.put(name, result);
            }
            return result;
        }
    }


    public static QName of(String name)
    {
        return get(name);
    }


    public static QName of(String namespace, String name)
    {
        return get(namespace, name);
    }


    public static QName getNamespaced(String namespace, String name)
    {
        return get(namespace, name);
    }


    public static QName local(String name)
    {
        return get(name);
    }


    public static QName qualified(String namespace, String name)
    {
        return get(namespace, name);
    }


    /**
     * Whether the name is a non-empty XML name without a colon (an NCName).
     */
    private static boolean isValidName(String name)
    {
        if (name == null || name.length() == 0)
        {
            return false;
        }
        for (int i = 0; i < name.length(); ++i)
        {
            char c = name.charAt(i);
            boolean start = Character.isLetter(c) || c == '_';
            if (i == 0 ? !start : !(start || Character.isDigit(c) || c == '-' || c == '.' || c == '\u00b7'))
            {
                return false;
            }
        }
        return true;
    }


    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof QName))
        {
            return false;
        }
        QName other = (QName) o;
        return name.equals(other.name) && (namespace == null ? other.namespace == null : namespace.equals(other.namespace));
    }


    @Override
    public int hashCode()
    {
        return name.hashCode() * 31 + (namespace == null ? 0 : namespace.hashCode());
    }


    /**
     * The namespace and the name joined by a colon, or the name alone when it has no namespace.
     */
    @Override
    public String toString()
    {
        return namespace == null ? name : namespace + ":" + name;
    }
}
