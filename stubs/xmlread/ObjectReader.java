// Stand-in for the XML object library's object reader (xmlread.ObjectReader): reads objects from an
// XmlPullParser through the element descriptors (xml.CodecRegistry) of the context it uses; it is the
// library's pull parser (pull.ObjectPullParser) under this copy's names.
package xmlread;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pull.ObjectPullParser;
import xml.CodecRegistry;
import xml.NamespaceContext;

public class ObjectReader extends ObjectPullParser
{
    public ObjectReader(XmlPullParser parser)
    {
        super(parser);
    }


    /**
     * Looks element names up in the given context.
     */
    public void useRegistry(NamespaceContext context)
    {
        setContext(context);
    }


    /**
     * Reads the next element of the document as the given type.
     */
    public <T> T read(CodecRegistry<T> type, T recycle, ReaderState state) throws XmlPullParserException, IOException, ObjectReadException
    {
        try
        {
            return pull(type, recycle, state);
        }
        catch (pull.ParserException e)
        {
            throw new ObjectReadException("can't read " + type, e);
        }
    }
}
