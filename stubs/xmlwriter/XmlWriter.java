// Stand-in for the XML object library's object serializer under the names its xmlwriter copy gives it
// (begin, write).
package xmlwriter;

import java.io.IOException;

import ag.Serializer;
import serializer.SerializerException;
import xml.CodecRegistry;

public class XmlWriter extends Serializer
{
    public void begin(XmlScope scope, java.io.Writer out) throws IOException
    {
        setOutput(scope, out);
    }


    public <T> void write(XmlScope scope, CodecRegistry<T> type, T value) throws IOException, XmlWriteException
    {
        try
        {
            serialize(scope, type, value);
        }
        catch (XmlWriteException e)
        {
            throw e;
        }
        catch (SerializerException e)
        {
            throw new XmlWriteException(e.getMessage(), e);
        }
    }
}
