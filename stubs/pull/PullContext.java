// Stand-in for the XML object library's pull context, the name one copy gives the element path that
// pull(type, recycle, path) takes.
package pull;

public class PullContext extends XmlPath
{
}
