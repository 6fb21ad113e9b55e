// Stand-in for the XML object library's reader state (xmlread.ReaderState): the path of the elements
// being read (pull.XmlPath).
package xmlread;

import pull.XmlPath;

public class ReaderState extends XmlPath
{
}
