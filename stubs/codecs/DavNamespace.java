// Stand-in for the XML object library's namespace constants (the copy named codecs.DavNamespace).
package codecs;

public final class DavNamespace
{
    /**
     * The WebDAV namespace.
     */
    public final static String DAV = "DAV:";


    private DavNamespace()
    {
    }
}
