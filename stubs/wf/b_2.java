// Stand-in for wf.b_2, the XML object library's qualified-name factory (shortened name): a(name) gives
// the name without a namespace.
package wf;

import xml.QName;

public final class b_2
{
    public static QName a(String name)
    {
        return QName.get(name);
    }

    private b_2()
    {
    }
}
