/*
 * Base for property values that can report the registry describing their own property type.
 */
package app.dav2;

import xml.CodecRegistry;

public abstract class DavPropertyContainer {
    public abstract CodecRegistry<? extends DavPropertyContainer> getPropertyType();
}
