/*
 * Name with the given local part in the fixed "DAV:" namespace used by WebDAV elements.
 */
package dav;

import c9.d_2;

public final class DavName implements d_2 {

    public DavName(String localName) {
        this.localName = localName;
    }

    private final String localName;

    @Override
    public String name() {
        return localName;
    }

    @Override
    public String namespace() {
        return "DAV:";
    }
}
