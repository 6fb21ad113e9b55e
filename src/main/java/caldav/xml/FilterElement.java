/*
 * A CalDAV filter element; its constructor sets no attributes.
 */
package caldav.xml;

public class FilterElement extends CalDavElement {
    public FilterElement() {
        super("filter");
    }
}
