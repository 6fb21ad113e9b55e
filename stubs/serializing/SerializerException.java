// Stand-in for the XML object library's exception (the copy named serializing.SerializerException): a
// value could not be written.
package serializing;

public class SerializerException extends Exception
{
    public SerializerException(String message)
    {
        super(message);
    }


    public SerializerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
