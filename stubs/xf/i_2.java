// Stand-in for xf.i_2, the XML object library's attribute-value builder (shortened name): the element's
// value is the text of its attribute of the given name.
package xf;

import xml.QName;

public final class i_2
{
    public final QName attribute;

    public i_2(QName attribute)
    {
        this.attribute = attribute;
    }
}
