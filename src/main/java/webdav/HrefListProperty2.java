/*
 * Parses a property whose value is a list of DAV:href elements, for whatever name and namespace it
 * is constructed with. DavResponse forwards the property's tags, and state tracks the outer
 * element, an href, and one level of child inside it. The text gathered between an href's start
 * and end is joined, trimmed and appended to hrefs. Constructing an instance registers this class
 * for its name, so later DavProperty.create calls for that name build one through the two-argument
 * constructor.
 */
package webdav;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class HrefListProperty2 extends DavProperty {
    // 0 = outside, 1 = inside the property, 2 = inside an href, 3 = inside an href's child
    private int state;
    /**
     * Keeps document order and duplicates.
     */
    private List<String> hrefs;
    private ArrayList<String> textParts;
    /**
     * Kept because the state machine matches the outer element by the name this instance was
     * created for.
     */
    private final String propertyName;
    private final String propertyNamespace;

    public HrefListProperty2(final String localName, final String namespace) {
        super(localName, namespace);
        this.state = 0;
        this.hrefs = new ArrayList<String>(16);
        this.textParts = new ArrayList<String>();
        this.propertyName = localName;
        this.propertyNamespace = namespace;
        // Registers on each construction; repeating it only overwrites the same key.
        DavProperty.register(localName, namespace, HrefListProperty2.class);
    }

    @Override
    public void appendText(final char[] chars, final int start, final int length) {
        this.textParts.add(new String(chars, start, length));
    }

    @Override
    public void copyFrom(final DavProperty davProperty) {
        super.copyFrom(davProperty);
        if (HrefListProperty2.class.isInstance(davProperty)) {
            // Replaces the list rather than merging it.
            this.hrefs.clear();
            this.hrefs.addAll(((HrefListProperty2) davProperty).hrefs);
        }
    }

    @Override
    public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
        switch (this.state) {
            case 0: {
                throw new SAXException("Got closing tag after all tags were closed!");
            }
            case 1: {
                if (namespaceURI.equals(this.propertyNamespace) && localName.equalsIgnoreCase(this.propertyName)) {
                    this.state = 0;
                    break;
                }
                break;
            }
            case 2: {
                if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("href")) {
                    // Example: text "\n  /cal/a.ics  " yields "/cal/a.ics".
                    this.hrefs.add(TextUtils.join("", this.textParts).trim());
                    this.state = 1;
                    break;
                }
                break;
            }
            case 3: {
                this.state = 2;
                break;
            }
        }
    }

    @Override
    public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes attributes) throws SAXException {
        switch (this.state) {
            case 0: {
                if (namespaceURI.equals(this.propertyNamespace) && localName.equalsIgnoreCase(this.propertyName)) {
                    this.state = 1;
                    break;
                }
                break;
            }
            case 1: {
                if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("href")) {
                    this.textParts.clear();
                    this.state = 2;
                    break;
                }
                break;
            }
            case 2: {
                // A child element inside an href clears textParts, so text before the child is
                // dropped while the child's text and any text after it are kept.
                this.textParts.clear();
                this.state = 3;
                break;
            }
            case 3: {
                // Nesting deeper than one child inside an href aborts the parse.
                throw new SAXException("unxecpected child node of href");
            }
        }
    }

    public List<String> getHrefs() {
        return this.hrefs;
    }
}
