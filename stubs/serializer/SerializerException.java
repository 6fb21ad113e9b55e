// Stand-in for the XML object library's serializer exception: objects can't be written as XML.
package serializer;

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
