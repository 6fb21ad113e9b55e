/*
 * A CalDAV comp-filter element whose name attribute is taken from the constructor argument.
 */
package caldav.xml;

import java.io.IOException;

import xml.EntityException;

public class CompFilter extends CalDavElement {
    public CompFilter(String name) throws EntityException, IOException {
        super("comp-filter");
        setAttribute("name", name);
    }
}
