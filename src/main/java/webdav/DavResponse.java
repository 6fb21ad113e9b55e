/*
 * Handles the SAX events of one DAV:response element in a multistatus body, as forwarded by
 * MultiStatusParser, which does not pass the response tag itself. The state field tracks the
 * current position, and textParts gathers character data between tags for href and status
 * elements. Each child of DAV:prop becomes a DavProperty from DavProperty.create, stored in
 * properties by its qualified key and in pendingProperties. While depth is above zero, every tag
 * goes to that property instead of the switch. Closing a propstat's status applies its code to all
 * pending properties, and mergeProperties later folds in properties the caller already holds.
 */
package webdav;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DavResponse extends XmlElementHandler {
    private int status;
    // 1 = inside response, 2 = href, 3 = propstat, 4 = response status, 5 = prop, 6 = propstat status
    private int state;
    /**
     * Element depth inside the current property; 0 means the switch on state handles the tag.
     */
    private int depth;
    /**
     * Keyed by DavProperty.qualify, for example "DAV:|getetag".
     */
    private Map<String, DavProperty> properties;
    // properties of the propstat currently being parsed
    private Set<DavProperty> pendingProperties;
    private DavProperty currentProperty;
    private URI href;
    private ArrayList<String> textParts;

    /**
     * href starts as the base URI; the DAV:href text is later resolved against it.
     */
    public DavResponse(final URI href) {
        this.status = 0;
        this.state = 1;
        this.depth = 0;
        this.properties = new HashMap<String, DavProperty>();
        this.pendingProperties = new HashSet<DavProperty>();
        this.currentProperty = null;
        this.textParts = new ArrayList<String>();
        this.href = href;
    }

    private void setStatusForAll(final int status) {
        final Iterator<DavProperty> iterator = this.pendingProperties.iterator();
        while (iterator.hasNext()) {
            iterator.next().setStatus(status);
        }
    }

    public DavProperty getPropertyByName(final String localName) {
        return this.getProperty(localName, "DAV:");
    }

    public DavProperty getProperty(final String localName, final String namespace) {
        final String key = DavProperty.qualify(localName, namespace);
        if (this.properties.containsKey(key)) {
            return this.properties.get(key);
        }
        return null;
    }

    public Iterator<DavProperty> iterateProperties() {
        return this.properties.values().iterator();
    }

    @Override
    public void characters(final char[] chars, final int start, final int length) {
        // Text goes to the property while one is current; otherwise it goes into textParts for
        // href or status.
        if (this.currentProperty != null) {
            this.currentProperty.appendText(chars, start, length);
        } else {
            this.textParts.add(new String(chars, start, length));
        }
    }

    public int getStatus() {
        return this.status;
    }

    public URI getHref() {
        return this.href;
    }

    @Override
    public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
        if (this.depth > 0 && this.currentProperty != null) {
            this.currentProperty.endElement(namespaceURI, localName, qName);
            // Decremented after forwarding, so the property's own closing tag arrives while depth
            // is still 1 and brings it to 0.
            --this.depth;
            return;
        }
        switch (this.state) {
            case 1: {
                break;
            }
            case 2: {
                if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("href")) {
                    final String hrefText = TextUtils.join("", this.textParts).trim();
                    this.state = 1;
                    try {
                        // Only the raw path of the href is kept and resolved against the base, so
                        // an absolute href and a bare path with the same path resolve alike.
                        this.href = this.href.resolve(URI.create(hrefText).getRawPath());
                    }
                    catch (IllegalArgumentException ex) {
                        // URI.create throws on characters such as spaces. The text is then
                        // percent-encoded, with ':' and '/' left as they are, and retried, so
                        // "/cal/my file.ics" becomes "/cal/my%20file.ics".
                        this.href = this.href.resolve(URI.create(Uri.encode(hrefText, ":/")).getRawPath());
                    }
                    break;
                }
                break;
            }
            case 3: {
                if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("propstat")) {
                    this.state = 1;
                    // Cleared so the next propstat's status applies only to its own properties.
                    this.pendingProperties.clear();
                    break;
                }
                break;
            }
            case 5: {
                if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("prop")) {
                    this.state = 3;
                }
                // Runs on any end tag reaching this state, normally the closing prop.
                this.currentProperty = null;
                break;
            }
            case 4: {
                if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("status")) {
                    final String statusLine = TextUtils.join("", this.textParts).trim();
                    // Matching " 200 " with surrounding spaces picks the code out of a status line
                    // such as "HTTP/1.1 200 OK"; any code other than the five listed gives 0.
                    if (statusLine.contains(" 200 ")) {
                        this.status = 200;
                    }
                    else if (statusLine.contains(" 201 ")) {
                        this.status = 201;
                    }
                    else if (statusLine.contains(" 404 ")) {
                        this.status = 404;
                    }
                    else if (statusLine.contains(" 405 ")) {
                        this.status = 405;
                    }
                    else if (statusLine.contains(" 507 ")) {
                        this.status = 507;
                    }
                    else {
                        this.status = 0;
                    }
                    this.state = 1;
                    break;
                }
                break;
            }
            case 6: {
                if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("status")) {
                    final String propStatusLine = TextUtils.join("", this.textParts).trim();
                    int statusForAll = 0;
                    // Only these two exact endings are mapped; "HTTP/1.1 403 Forbidden" or a
                    // differently cased reason phrase gives 0 for every pending property.
                    if (propStatusLine.endsWith(" 200 OK")) {
                        statusForAll = 200;
                    }
                    else if (propStatusLine.endsWith(" 404 Not Found")) {
                        statusForAll = 404;
                    }
                    this.setStatusForAll(statusForAll);
                    this.state = 3;
                    break;
                }
                break;
            }
        }
        // Runs after each tag handled by the switch, so each href or status reads only its own
        // text; forwarded tags returned earlier and leave textParts alone.
        this.textParts.clear();
    }

    public void mergeProperties(final Set<DavProperty> set, final URI uri) {
        // Known properties are merged only into the response whose path equals the given URI's
        // path.
        if (!uri.getPath().equals(this.href.getPath())) {
            return;
        }
        for (final DavProperty property : set) {
            final String key = property.toString();
            if (this.properties.containsKey(key)) {
                // The caller's object takes over the parsed status, response and value, then
                // replaces the parsed one in the map. Known properties missing from this response
                // are added with their current state.
                property.copyFrom(this.properties.get(key));
            }
            this.properties.put(key, property);
        }
    }

    public void clear() {
        // Releases references. Afterwards, lookups, parsing and toString fail with
        // NullPointerException, so this must be the last call.
        this.properties = null;
        this.pendingProperties = null;
        this.currentProperty = null;
        this.href = null;
        this.textParts = null;
    }

    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }

    @Override
    public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes attributes) throws SAXException {
        if (this.depth > 0 && this.currentProperty != null) {
            this.currentProperty.startElement(namespaceURI, localName, qName, attributes);
            ++this.depth;
            return;
        }
        switch (this.state) {
            case 1: {
                if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("propstat")) {
                    this.state = 3;
                    break;
                }
                if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("href")) {
                    this.state = 2;
                    break;
                }
                if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("status")) {
                    this.state = 4;
                    break;
                }
                break;
            }
            case 3: {
                if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("prop")) {
                    this.state = 5;
                    break;
                }
                if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("status")) {
                    this.state = 6;
                    break;
                }
                break;
            }
            case 2: {
                throw new SAXException("no child nodes in href expected");
            }
            case 4:
            case 6: {
                throw new SAXException("no child nodes in status expected");
            }
            case 5: {
                // Lower-casing the local name matches the lower-case keys the shown registrations
                // use.
                this.currentProperty = DavProperty.create(localName.toLowerCase(), namespaceURI);
                final String key = this.currentProperty.toString();
                final DavProperty existing = this.properties.get(key);
                // A property already recorded with any status other than 404, including 0 while
                // its propstat status is still unread, is kept, and this occurrence gets no
                // current property.
                if (existing != null && existing.getStatus() != 404) {
                    this.currentProperty = null;
                    break;
                }
                this.properties.put(key, this.currentProperty);
                this.pendingProperties.add(this.currentProperty);
                this.currentProperty.setResponse(this);
                // Subclasses with a state machine need to see their own outer element before its
                // children.
                this.currentProperty.startElement(namespaceURI, localName, qName, attributes);
                ++this.depth;
                break;
            }
        }
    }

    @Override
    public String toString() {
        return "DavResponse:" + this.href.toString();
    }
}
