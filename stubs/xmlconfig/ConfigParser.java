// Stand-in for the XML object library's resource reader under the names its xmlconfig copy gives it
// (addScope, parseList): an xmlreader.XmlReader.
package xmlconfig;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pull.ParserException;
import xml.CodecRegistry;
import xml.NamespaceContext;
import xmlreader.XmlReader;
import xmlresources.ResourceResolver;

public class ConfigParser extends XmlReader
{
    public ConfigParser(XmlPullParser parser, ResourceResolver resolver)
    {
        super(parser, resolver);
    }


    public void addScope(NamespaceContext scope)
    {
        setScope(scope);
    }


    public <T> T parseList(CodecRegistry<T> type, T recycle, ParseContext path) throws XmlPullParserException, IOException, ParserException
    {
        return pull(type, recycle, path);
    }
}
