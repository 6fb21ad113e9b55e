/*
 * Base for XML elements in the CalDAV namespace, urn:ietf:params:xml:ns:caldav.
 */
package caldav.xml;

import xml.DavXmlElement;

public abstract class CalDavElement extends DavXmlElement {
    public CalDavElement(String name) {
        super("urn:ietf:params:xml:ns:caldav", name);
    }
}
