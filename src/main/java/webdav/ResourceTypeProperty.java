/*
 * Parses DAV:resourcetype from the tags DavResponse forwards, recording each child element as its
 * namespace, a colon and its lower-cased local name. state tracks the outer element and one level
 * of type element. Text is ignored, and the static block registers the class for
 * DavProperty.create's no-argument fallback.
 */
package webdav;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ResourceTypeProperty extends DavProperty {
    // 0 = outside, 1 = inside resourcetype, 2 = inside a type element
    private int state;
    private Set<String> types;

    static {
        register(getPropertyName(), "DAV:", ResourceTypeProperty.class);
    }

    public static String getPropertyName() {
        return "resourcetype";
    }

    public ResourceTypeProperty() {
        super(getPropertyName(), "DAV:");
        this.state = 0;
        this.types = new HashSet<String>();
    }

    @Override
    public void appendText(char[] chars, int start, int length) {
    }

    @Override
    public void copyFrom(DavProperty dp) {
        super.copyFrom(dp);
        if (ResourceTypeProperty.class.isInstance(dp)) {
            // Union with the source's types, not a replacement.
            this.types.addAll(((ResourceTypeProperty) dp).types);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        switch (this.state) {
            case 0: {
                throw new SAXException("Got closing tag after all tags were closed!");
            }
            case 1: {
                // Other end tags at this level are ignored.
                if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase(getPropertyName())) {
                    this.state = 0;
                    break;
                }
                break;
            }
            case 2: {
                // Any end tag inside a type element returns to state 1 without a name check.
                this.state = 1;
                break;
            }
        }
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
        switch (this.state) {
            case 0: {
                if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase(getPropertyName())) {
                    this.state = 1;
                    break;
                }
                break;
            }
            case 1: {
                // Example: <D:collection/> in namespace "DAV:" is stored as "DAV::collection", the
                // exact form hasProperty expects.
                this.types.add(namespaceURI + ":" + localName.toLowerCase());
                this.state = 2;
                break;
            }
            case 2: {
                // A type element with children aborts the parse.
                throw new SAXException("unxecpected child node of privilege");
            }
        }
    }

    public boolean hasProperty(String tag) {
        return this.types.contains(tag);
    }

    /**
     * Returns the live set.
     */
    public Set<String> getProperties() {
        return this.types;
    }
}
