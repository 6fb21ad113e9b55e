// Stand-in for property.PropertyElement, the DAV library's WebDAV property, named by its element (name
// and namespace), so it can be asked for in a PROPFIND (c9.DavSettings).
package property;

import c9.d_2;

public abstract class PropertyElement implements d_2
{
    private final d_2 element;


    public PropertyElement(d_2 element)
    {
        this.element = element;
    }


    @Override
    public final String name()
    {
        return element.name();
    }


    @Override
    public final String namespace()
    {
        return element.namespace();
    }
}
