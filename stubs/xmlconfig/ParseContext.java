// Stand-in for the XML object library's element path under the name its xmlconfig copy gives it.
package xmlconfig;

import pull.XmlPath;

public class ParseContext extends XmlPath
{
}
