// Stand-in for the XML object library's pull parser under the names its xmlreader copy gives it
// (setScope, parse); a ResourceResolver lets it read compiled XML resources.
package xmlreader;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pull.ObjectPullParser;
import pull.ParserException;
import xml.CodecRegistry;
import xml.NamespaceContext;
import xmlresources.ResourceResolver;

public class XmlReader extends ObjectPullParser
{
    private final ResourceResolver resolver;


    public XmlReader(XmlPullParser parser)
    {
        this(parser, null);
    }


    public XmlReader(XmlPullParser parser, ResourceResolver resolver)
    {
        super(parser);
        this.resolver = resolver;
        if (resolver != null)
        {
            setParserContext(new f7.ResourceSettings(parser, null, resolver.getContext().getResources(), resolver.getResolver()));
        }
    }


    public ResourceResolver getResolver()
    {
        return resolver;
    }


    public void setScope(NamespaceContext scope)
    {
        setContext(scope);
    }


    public <T> T parse(CodecRegistry<T> type, T recycle, MapHandler path) throws XmlPullParserException, IOException, XmlParseException
    {
        try
        {
            return pull(type, recycle, path);
        }
        catch (XmlParseException e)
        {
            throw e;
        }
        catch (ParserException e)
        {
            throw new XmlParseException(e.getMessage(), e);
        }
    }
}
