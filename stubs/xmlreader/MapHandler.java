// Stand-in for the XML object library's element path under the name its xmlreader copy gives it.
package xmlreader;

import pull.XmlPath;

public class MapHandler extends XmlPath
{
}
