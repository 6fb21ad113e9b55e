/*
 * Base class for property parsers, plus a static registry and factory keyed by
 * "namespace|localName". qualify builds that key and caches it per namespace, register maps a key
 * to a subclass, and create instantiates the registered class or falls back to TextProperty. Each
 * instance keeps its key in qualifiedName along with the namespace length, from which getLocalName
 * and getNamespace cut the two halves back out. DavResponse later fills in status and the owning
 * response.
 */
package webdav;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class DavProperty {
    protected String qualifiedName;
    protected DavResponse response;
    /**
     * Length of the namespace prefix in qualifiedName; the separator sits at this index.
     */
    int namespaceLength;
    private int status;
    private static final Map<String, Class<?>> classRegistry;
    private static final Map<String, Map<String, String>> namespaceNames;

    public DavProperty(final String localName) {
        this.response = null;
        this.status = 0;
        this.namespaceLength = "DAV:".length();
        this.qualifiedName = qualify(localName, "DAV:");
    }

    public DavProperty(final String localName, final String namespace) {
        this.response = null;
        this.status = 0;
        this.namespaceLength = namespace.length();
        this.qualifiedName = qualify(localName, namespace);
    }

    public static DavProperty createDefault(final String localName) {
        return create(localName, "DAV:");
    }

    public static DavProperty create(final String localName, final String namespace) {
        final String key = qualify(localName, namespace);
        if (DavProperty.classRegistry.containsKey(key)) {
            final Class propertyClass = DavProperty.classRegistry.get(key);
            try {
                // The two-argument constructor is tried first so that generic classes such as
                // HrefListProperty2 learn the name they were requested for.
                return (DavProperty) propertyClass.getConstructor(String.class, String.class).newInstance(localName, namespace);
            } catch (IllegalArgumentException ignored) {
            } catch (NoSuchMethodException noConstructor) {
                // fall back to the no-argument constructor
                try {
                    // Classes with only a no-argument constructor, such as ResourceTypeProperty,
                    // are built here.
                    return (DavProperty) propertyClass.newInstance();
                } catch (InstantiationException ignored) {
                } catch (IllegalAccessException ignored) {
                }
            } catch (InstantiationException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
        // Reached for unregistered keys and whenever instantiation throws one of the caught
        // exceptions.
        return new TextProperty(localName, namespace);
    }

    public static String qualify(final String localName, final String namespace) {
        // Repeated calls with the same pair return the cached String instead of concatenating
        // again.
        Map<String, String> names = DavProperty.namespaceNames.get(namespace);
        if (names != null) {
            final String cached = names.get(localName);
            if (cached != null) {
                return cached;
            }
        } else {
            names = new HashMap<String, String>();
            DavProperty.namespaceNames.put(namespace, names);
        }
        // Example: qualify("href", "DAV:") gives "DAV:|href".
        final String qualified = namespace + "|" + localName;
        names.put(localName, qualified);
        return qualified;
    }

    protected static void register(final String localName, final String namespace, final Class propertyClass) {
        // A later registration for the same key replaces the earlier class.
        DavProperty.classRegistry.put(qualify(localName, namespace), propertyClass);
    }

    public abstract void appendText(final char[] p0, final int p1, final int p2);

    public abstract void endElement(final String p0, final String p1, final String p2) throws SAXException;

    public abstract void startElement(final String p0, final String p1, final String p2, final Attributes p3) throws SAXException;

    public String getLocalName() {
        // For "DAV:|href" with namespaceLength 4, this skips "DAV:" and the bar, giving "href".
        // Cutting by length rather than searching for the bar also works when the namespace itself
        // contains one.
        return this.qualifiedName.substring(this.namespaceLength + 1);
    }

    public String getNamespace() {
        return this.qualifiedName.substring(0, this.namespaceLength);
    }

    public int getStatus() {
        return this.status;
    }

    public int hashCode() {
        return this.qualifiedName.hashCode();
    }

    public void setResponse(final DavResponse response) {
        this.response = response;
    }

    public void setStatus(final int status) {
        this.status = status;
    }

    public String toString() {
        return this.qualifiedName;
    }

    public void copyFrom(final DavProperty davProperty) {
        // Only status and the response reference are copied; the name stays this instance's own.
        this.status = davProperty.status;
        this.response = davProperty.response;
    }

    static {
        classRegistry = new HashMap<String, Class<?>>();
        namespaceNames = new HashMap<String, Map<String, String>>();
    }
}
