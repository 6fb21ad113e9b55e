/*
 * Parses the CalDAV supported-calendar-component-set property, collecting the name attribute of
 * each CalDAV comp element directly inside it. state tracks the outer element and whether a comp
 * is open; elements nested in a comp, and all text, are ignored rather than rejected. The static
 * block registers the class so DavProperty.create can build it through its no-argument fallback.
 */
package webdav;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SupportedCalendarComponentSetProperty extends DavProperty {
    // 0 = outside, 1 = inside the set, 2 = inside a comp element
    private int state;
    private Set<String> components;

    static {
        DavProperty.register("supported-calendar-component-set", "urn:ietf:params:xml:ns:caldav", SupportedCalendarComponentSetProperty.class);
    }

    public static String getPropertyName() {
        return "supported-calendar-component-set";
    }

    public SupportedCalendarComponentSetProperty() {
        super("supported-calendar-component-set", "urn:ietf:params:xml:ns:caldav");
        this.state = 0;
        this.components = new HashSet<String>();
    }

    @Override
    public void appendText(char[] chars, int start, int length) {
    }

    @Override
    public void copyFrom(DavProperty dp) {
        super.copyFrom(dp);
        if (SupportedCalendarComponentSetProperty.class.isInstance(dp)) {
            // Union with the source's components.
            this.components.addAll(((SupportedCalendarComponentSetProperty) dp).components);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        switch (this.state) {
            case 0: {
                throw new SAXException("Got closing tag after all tags were closed!");
            }
            case 1: {
                if (namespaceURI.equals("urn:ietf:params:xml:ns:caldav") && localName.equalsIgnoreCase(getPropertyName())) {
                    this.state = 0;
                    break;
                }
                break;
            }
            case 2: {
                // Only the closing comp returns to state 1, so end tags of anything nested in a
                // comp pass without effect.
                if (namespaceURI.equals("urn:ietf:params:xml:ns:caldav") && localName.equalsIgnoreCase("comp")) {
                    this.state = 1;
                    break;
                }
                break;
            }
        }
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
        switch (this.state) {
            case 0: {
                // Matches the namespace exactly and the local name case-insensitively; other tags
                // before it are ignored.
                if (namespaceURI.equals("urn:ietf:params:xml:ns:caldav") && localName.equalsIgnoreCase(getPropertyName())) {
                    this.state = 1;
                    break;
                }
                break;
            }
            case 1: {
                if (namespaceURI.equals("urn:ietf:params:xml:ns:caldav") && localName.equalsIgnoreCase("comp")) {
                    this.state = 2;
                    // Example: <C:comp name="VEVENT"/> adds "VEVENT" with its case kept; a comp
                    // without a name attribute adds null, which getValue returns for a missing
                    // attribute.
                    this.components.add(attributes.getValue("name"));
                    break;
                }
                break;
            }
        }
    }

    public Set<String> getComponents() {
        // Returns the live set.
        return this.components;
    }
}
