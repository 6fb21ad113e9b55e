/*
 * Parses the DAV: current-user-privilege-set property from the SAX events that DavResponse
 * forwards to it, collecting one lower-cased name per privilege. The state field follows the
 * nesting: the outer element, a DAV:privilege wrapper, and the single element inside that wrapper,
 * whose local name is recorded. Character data is ignored. The static block registers the class,
 * and because it has only a no-argument constructor, DavProperty.create reaches it through its
 * fallback path.
 */
package webdav;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CurrentUserPrivilegeSetProperty extends DavProperty {
    // 0 = outside, 1 = inside the set, 2 = inside a privilege, 3 = inside the privilege's child
    private int state;
    /**
     * Holds local names only, lower-cased, so <D:privilege><D:Read/></D:privilege> adds "read",
     * and the same name from two namespaces counts once.
     */
    private Set<String> privileges;

    static {
        // Runs when the class is loaded; before that, DavProperty.create returns a TextProperty
        // for this name.
        DavProperty.register("current-user-privilege-set", "DAV:", CurrentUserPrivilegeSetProperty.class);
    }

    public static String getPropertyName() {
        return "current-user-privilege-set";
    }

    public CurrentUserPrivilegeSetProperty() {
        super("current-user-privilege-set", "DAV:");
        this.state = 0;
        this.privileges = new HashSet<String>();
    }

    @Override
    public void appendText(char[] chars, int start, int length) {
    }

    @Override
    public void copyFrom(DavProperty dp) {
        super.copyFrom(dp);
        if (CurrentUserPrivilegeSetProperty.class.isInstance(dp)) {
            // This is a union, not a replacement: privileges already held are kept alongside those
            // of the source.
            this.privileges.addAll(((CurrentUserPrivilegeSetProperty) dp).privileges);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        switch (this.state) {
            case 0: {
                throw new SAXException("Got closing tag after all tags were closed!");
            }
            case 1: {
                if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("current-user-privilege-set")) {
                    this.state = 0;
                    break;
                }
                break;
            }
            case 2: {
                if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("privilege")) {
                    this.state = 1;
                    break;
                }
                break;
            }
            case 3: {
                // Any end tag here closes the privilege's child; its name is not checked.
                this.state = 2;
                break;
            }
        }
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
        switch (this.state) {
            case 0: {
                if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("current-user-privilege-set")) {
                    this.state = 1;
                    break;
                }
                break;
            }
            case 1: {
                if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("privilege")) {
                    this.state = 2;
                    break;
                }
                break;
            }
            case 2: {
                // Records the child whatever its namespace.
                this.privileges.add(localName.toLowerCase());
                this.state = 3;
                break;
            }
            case 3: {
                throw new SAXException("unxecpected child node of privilege");
            }
        }
    }

    public Set<String> getPrivileges() {
        return this.privileges;
    }
}
