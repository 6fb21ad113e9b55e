// Stand-in for the XML object library's parser settings (parser.BaseSettings), the name some copies of
// the library give the parser context (pull.ParserContext).
package parser;

import org.xmlpull.v1.XmlPullParser;

import pull.ParserContext;
import xml.NamespaceContext;

public class BaseSettings extends ParserContext
{
    public BaseSettings(XmlPullParser parser, NamespaceContext context)
    {
        super(parser, context);
    }
}
