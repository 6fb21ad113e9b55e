// Stand-in for the XML object library's pull parser, under the names this code calls: reads an XML resource into
// objects through the element descriptors of the scope it is given.
package xmlparser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pull.ObjectPullParser;
import pull.ParserContext;
import pull.ParserException;
import pull.XmlPath;
import xml.CodecRegistry;
import xml.NamespaceContext;

public class ProviderXmlParser extends ObjectPullParser
{
	public ProviderXmlParser(XmlPullParser parser, ParserContext context)
	{
		super(parser);
		setParserContext(context);
	}


	public void setScope(NamespaceContext scope)
	{
		setContext(scope);
	}


	public <T> T parse(CodecRegistry<T> type, T recycle, XmlPath path) throws XmlPullParserException, IOException, ParserException
	{
		return pull(type, recycle, path);
	}
}
