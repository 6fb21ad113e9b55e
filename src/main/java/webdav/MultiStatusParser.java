/*
 * Top-level SAX handler for a multistatus body. It accepts the multistatus root, starts a
 * DavResponse for each DAV:response or DAV:sync-response, and forwards every event nested inside
 * it while depth is above zero. When that element closes, the optional callback sees the response
 * first; unless it returns true, known properties are merged in and the response is kept in
 * responses. DAV:sync-token text is captured separately. The base URI given to the constructor
 * seeds each response's href and decides which response receives the known properties.
 */
package webdav;

import android.text.TextUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MultiStatusParser extends XmlElementHandler {
    /**
     * Objects in this set are handed to mergeProperties, which copies parsed values into them and
     * stores them in the matching response.
     */
    private Set<DavProperty> knownProperties;
    /**
     * A HashSet, so getResponses iterates in no particular order.
     */
    private Set<DavResponse> responses;
    private String syncToken;
    private MultistatusCallback filter;
    // 0 = outside, 1 = inside multistatus, 2 = inside a response, 3 = inside sync-token
    private int state;
    /**
     * Nesting depth below the response element; 0 means the switch on state handles the tag.
     */
    private int depth;
    private XmlElementHandler currentHandler;
    private ArrayList<String> textParts;
    private URI baseUri;

    public MultiStatusParser(final URI baseUri) {
        this.knownProperties = new HashSet<DavProperty>();
        this.responses = new HashSet<DavResponse>();
        this.syncToken = null;
        this.filter = null;
        this.state = 0;
        this.depth = 0;
        this.currentHandler = null;
        this.textParts = new ArrayList<String>();
        this.baseUri = baseUri;
    }

    public Iterator<DavResponse> getResponses() {
        return this.responses.iterator();
    }

    public String getSyncToken() {
        return this.syncToken;
    }

    public void setKnownProperties(final Set<DavProperty> knownProperties) {
        this.knownProperties = knownProperties;
    }

    @Override
    public void characters(final char[] chars, final int start, final int length) {
        if (this.depth > 0 && this.currentHandler != null) {
            this.currentHandler.characters(chars, start, length);
        } else {
            this.textParts.add(new String(chars, start, length));
        }
    }

    public void setFilter(final MultistatusCallback filter) {
        this.filter = filter;
    }

    @Override
    public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
        if (this.depth > 0) {
            if (this.currentHandler != null) {
                this.currentHandler.endElement(namespaceURI, localName, qName);
            }
            --this.depth;
            return;
        }
        switch (this.state) {
            case 0: {
                throw new SAXException("malformed multistatus xml: closing tag without open tag");
            }
            case 1: {
                // Matched case-insensitively and in any namespace; any other end tag at this level
                // aborts the parse.
                if ("multistatus".equalsIgnoreCase(localName)) {
                    this.state = 0;
                    break;
                }
                throw new SAXException("malformed multistatus xml: closing multistatus expected");
            }
            case 2: {
                if ("response".equalsIgnoreCase(localName) && "DAV:".equals(namespaceURI) && this.currentHandler != null) {
                    // A true return from the callback means the response is neither merged nor
                    // kept.
                    if (this.filter == null || !this.filter.onResponse((DavResponse) this.currentHandler)) {
                        ((DavResponse) this.currentHandler).mergeProperties(this.knownProperties, this.baseUri);
                        this.responses.add((DavResponse) this.currentHandler);
                    }
                    this.currentHandler = null;
                } else if ("sync-response".equalsIgnoreCase(localName) && "DAV:".equals(namespaceURI) && this.currentHandler != null) {
                    if (this.filter == null || !this.filter.onResponse((DavResponse) this.currentHandler)) {
                        ((DavResponse) this.currentHandler).mergeProperties(this.knownProperties, this.baseUri);
                        this.responses.add((DavResponse) this.currentHandler);
                    }
                    this.currentHandler = null;
                }
                // Also reached by the end of responsedescription, which enters state 2 without a
                // handler.
                this.state = 1;
                break;
            }
            case 3: {
                this.state = 1;
                // Joined without trimming; a token split over two character calls as "ab" and "c"
                // comes back as "abc".
                this.syncToken = TextUtils.join("", this.textParts);
                break;
            }
        }
        this.textParts.clear();
    }

    @Override
    public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes attributes) throws SAXException {
        switch (this.state) {
            case 0: {
                if ("multistatus".equalsIgnoreCase(localName)) {
                    this.state = 1;
                    break;
                }
                throw new SAXException("malformed multistatus xml: multistatus expected");
            }
            case 1: {
                if ("response".equalsIgnoreCase(localName) && "DAV:".equals(namespaceURI)) {
                    this.currentHandler = new DavResponse(this.baseUri);
                } else if ("sync-response".equalsIgnoreCase(localName) && "DAV:".equals(namespaceURI)) {
                    this.currentHandler = new DavResponse(this.baseUri);
                } else if (!("responsedescription".equalsIgnoreCase(localName) && "DAV:".equals(namespaceURI))) {
                    if ("sync-token".equalsIgnoreCase(localName) && "DAV:".equals(namespaceURI)) {
                        this.textParts.clear();
                        this.state = 3;
                    }
                    break;
                }
                this.state = 2;
                break;
            }
            case 2: {
                if (this.currentHandler != null) {
                    // The response element itself is never forwarded, only its children, and depth
                    // counts them even when there is no handler.
                    this.currentHandler.startElement(namespaceURI, localName, qName, attributes);
                }
                ++this.depth;
                break;
            }
            case 3: {
                // An element inside sync-token aborts the parse.
                throw new SAXException("sync-token is not expected to have a child node");
            }
        }
    }
}
