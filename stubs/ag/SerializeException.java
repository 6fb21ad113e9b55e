// Stand-in for ag.SerializeException, the XML object library's serializer exception (shortened name).
package ag;

import serializer.SerializerException;

public class SerializeException extends SerializerException
{
    public SerializeException(String message, Throwable cause)
    {
        super(message, cause);
    }


    public static SerializeException of(SerializerException e)
    {
        return e instanceof SerializeException ? (SerializeException) e : new SerializeException(e.getMessage(), e);
    }
}
