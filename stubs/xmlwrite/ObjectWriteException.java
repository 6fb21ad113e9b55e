// Stand-in for the XML object library's writer exception (xmlwrite.ObjectWriteException): objects can't
// be written as XML.
package xmlwrite;

public class ObjectWriteException extends Exception
{
    public ObjectWriteException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
