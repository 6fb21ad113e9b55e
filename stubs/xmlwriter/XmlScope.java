// Stand-in for the XML object library's serializer context under the name its xmlwriter copy gives it.
package xmlwriter;

import ag.Context;
import xml.ElementContext;

public class XmlScope extends Context
{
    public XmlScope(ElementContext context)
    {
        super(context);
    }
}
