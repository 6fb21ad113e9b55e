// Stand-in for the XML object library's context (xml.ElementContext), under the name this copy of the
// library gives it: a set of element descriptors registered together.
package xmlmodel;

import xml.ElementContext;

public class XmlContext extends ElementContext
{
}
