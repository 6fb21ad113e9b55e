// Stand-in for the XML object library's reader exception (xmlread.ObjectReadException): the XML can't
// be read into objects.
package xmlread;

public class ObjectReadException extends pull.ObjectPullException
{
    public ObjectReadException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
