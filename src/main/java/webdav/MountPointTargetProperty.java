/*
 * Parses the mountpoint-target-URL property, which lists target hrefs and may carry a
 * DAV:unauthenticated marker. DavResponse forwards its tags, and state tracks the outer element,
 * an href, one child inside an href, and the unauthenticated element. Each href's trimmed text is
 * percent-encoded into targetUrls, and the marker sets the unauthenticated flag. The class is
 * registered statically under the lower-cased name and, having only a no-argument constructor, is
 * built by DavProperty.create's fallback.
 */
package webdav;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MountPointTargetProperty extends DavProperty {
    // 0 = outside, 1 = inside the property, 2 = inside an href, 3 = inside an href's child, 4 = inside unauthenticated
    private int state;
    /**
     * A set, so repeated targets collapse and order is not kept.
     */
    private Set<String> targetUrls;
    private ArrayList<String> textParts;
    private boolean unauthenticated;

    public MountPointTargetProperty() {
        super("mountpoint-target-URL", "http://yahoo.com/ns/");
        this.state = 0;
        this.targetUrls = new HashSet<String>();
        this.textParts = new ArrayList<String>();
        this.unauthenticated = false;
    }

    @Override
    public void appendText(final char[] chars, final int start, final int length) {
        this.textParts.add(new String(chars, start, length));
    }

    @Override
    public void copyFrom(final DavProperty davProperty) {
        super.copyFrom(davProperty);
        if (MountPointTargetProperty.class.isInstance(davProperty)) {
            this.targetUrls.clear();
            this.targetUrls.addAll(((MountPointTargetProperty) davProperty).targetUrls);
            // URLs are replaced, and the flag is copied as well.
            this.unauthenticated = ((MountPointTargetProperty) davProperty).unauthenticated;
        }
    }

    @Override
    public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
        switch (this.state) {
            case 0: {
                throw new SAXException("Got closing tag after all tags were closed!");
            }
            case 1: {
                if (namespaceURI.equals("http://yahoo.com/ns/") && localName.equalsIgnoreCase("mountpoint-target-URL")) {
                    this.state = 0;
                    break;
                }
                break;
            }
            case 2: {
                if ((TextUtils.isEmpty(namespaceURI) || namespaceURI.equals("DAV:")) && localName.equalsIgnoreCase("href")) {
                    // Href text may be in no namespace or in DAV:. Encoding leaves ':', '/', '.'
                    // and '%' alone, so existing escapes are not doubled while spaces become %20:
                    // "/dav/my file" gives "/dav/my%20file".
                    this.targetUrls.add(Uri.encode(TextUtils.join("", this.textParts).trim(), ":/.%"));
                    this.state = 1;
                    break;
                }
                break;
            }
            case 3: {
                this.state = 2;
                break;
            }
            case 4: {
                this.state = 1;
                break;
            }
        }
        // Cleared after every end tag; whitespace that arrives between that tag and an href start
        // is included in the href text but trimmed away.
        this.textParts.clear();
    }

    @Override
    public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes attributes) throws SAXException {
        switch (this.state) {
            case 0: {
                if (namespaceURI.equals("http://yahoo.com/ns/") && localName.equalsIgnoreCase("mountpoint-target-URL")) {
                    this.state = 1;
                    break;
                }
                break;
            }
            case 1: {
                // Takes the else branch only for an href in no namespace or DAV:; other children
                // of the property are skipped unless they are DAV:unauthenticated.
                if ((!TextUtils.isEmpty(namespaceURI) && !namespaceURI.equals("DAV:")) || !localName.equalsIgnoreCase("href")) {
                    if (namespaceURI.equals("DAV:") && localName.equalsIgnoreCase("unauthenticated")) {
                        this.unauthenticated = true;
                        this.state = 4;
                        break;
                    }
                    break;
                } else {
                    this.state = 2;
                    break;
                }
            }
            case 2: {
                // Text before a child of href is dropped, as in HrefListProperty2.
                this.textParts.clear();
                this.state = 3;
                break;
            }
            case 3:
            case 4: {
                // Nested elements inside an href's child or inside unauthenticated abort the
                // parse.
                throw new SAXException("unxecpected child node of href");
            }
        }
    }

    static {
        // Lower-cased because DavResponse lower-cases local names before DavProperty.create looks
        // them up.
        DavProperty.register("mountpoint-target-URL".toLowerCase(), "http://yahoo.com/ns/", MountPointTargetProperty.class);
    }
}
