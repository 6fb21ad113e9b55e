/*
 * Shared constant emitters for the XML punctuation that the element, attribute and closing-tag
 * emitters assemble. A TextEmitter holds only its text, so one instance of each can be reused
 * everywhere.
 */
package xml;

import xmlapi.XmlEmitter;

public final class Tokens {
    static {
        new TextEmitter("<!--");
        new TextEmitter("-->");
        new TextEmitter("<![CDATA[");
        new TextEmitter("]]>");
    }

    public static final XmlEmitter lessThan = new TextEmitter("<");
    public static final XmlEmitter closeStart = new TextEmitter("</");
    /**
     * Closes both the opening tags from EmptyElementEmitter and the closing tags from NameEmitter.
     */
    public static final XmlEmitter greaterThan = new TextEmitter(">");
    /**
     * Ends the tags written by ElementEmitter.
     */
    public static final XmlEmitter selfClose = new TextEmitter("/>");
    public static final XmlEmitter space = new TextEmitter(" ");
    public static final XmlEmitter equalsSign = new TextEmitter("=");
    /**
     * Written on both sides of each attribute value.
     */
    public static final XmlEmitter quote = new TextEmitter("\"");
}
