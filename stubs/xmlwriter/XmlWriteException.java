// Stand-in for the XML object library's serializer exception under the name its xmlwriter copy gives it.
package xmlwriter;

import serializer.SerializerException;

public class XmlWriteException extends SerializerException
{
    public XmlWriteException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
