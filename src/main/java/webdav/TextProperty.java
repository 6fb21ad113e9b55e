/*
 * Fallback property that keeps an element's text content; DavProperty.create returns it for names
 * with no registered class. Chunks are buffered in parts and joined lazily by getText, which
 * caches the trimmed result in text. Tag events are ignored, so text from nested elements merges
 * into one string.
 */
package webdav;

import util.StringUtil;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class TextProperty extends DavProperty {
    private ArrayList<String> parts;
    private String text;

    public TextProperty(final String localName) {
        super(localName);
        this.parts = null;
        this.text = null;
    }

    public TextProperty(final String localName, final String namespace) {
        super(localName, namespace);
        this.parts = null;
        this.text = null;
    }

    @Override
    public void appendText(final char[] chars, final int start, final int length) {
        if (this.parts == null) {
            this.parts = new ArrayList<String>();
            // After getText has cached a value, new text starts a fresh buffer and drops the
            // cache, so the next getText returns only text appended since then.
            this.text = null;
        }
        this.parts.add(new String(chars, start, length));
    }

    @Override
    public void copyFrom(final DavProperty davProperty) {
        super.copyFrom(davProperty);
        if (TextProperty.class.isInstance(davProperty)) {
            // The list is copied so later appends to either property stay separate.
            this.parts = ((((TextProperty)davProperty).parts != null) ? new ArrayList<String>(((TextProperty)davProperty).parts) : null);
            this.text = ((TextProperty)davProperty).text;
        }
    }

    @Override
    public void endElement(final String namespaceURI, final String localName, final String qName) {
    }

    public String getText() {
        if (this.text == null) {
            if (this.parts != null && this.parts.size() > 0) {
                this.text = StringUtil.concat(this.parts).trim();
            }
            this.parts = null;
        }
        return this.text;
    }

    public boolean isBlank() {
        // Checks only whether any text arrived, not its content: whitespace-only text counts as
        // not blank.
        return this.text == null && (this.parts == null || this.parts.size() == 0);
    }

    @Override
    public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes attributes) {
    }
}
