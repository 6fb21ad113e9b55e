// Stand-in for the XML object library's element path, under the name this code calls: the names of the elements
// enclosing the one being read.
package xmlparser;

import pull.XmlPath;

public class ProviderCollector extends XmlPath
{
}
