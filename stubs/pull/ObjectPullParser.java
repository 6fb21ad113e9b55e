// Stand-in for the XML object library's pull parser: reads an XML document from an XmlPullParser into
// objects, element by element, through the builders of the element descriptors (CodecRegistry) of its
// context. Elements without a descriptor are skipped.
package pull;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import builder.ObjectBuilder;
import xml.CodecRegistry;
import xml.NamespaceContext;
import xml.QName;

public class ObjectPullParser
{
    private final XmlPullParser parser;
    private ParserContext context;


    public ObjectPullParser(XmlPullParser parser)
    {
        this.parser = parser;
        // the most specific context the library's copies take
        this.context = new zf.BaseSettings(parser, null);
    }


    /**
     * Replaces the context the builders see (keeping its element context).
     */
    protected void setParserContext(ParserContext context)
    {
        context.setContext(this.context.getContext());
        this.context = context;
    }


    public void setContext(NamespaceContext elementContext)
    {
        context.setContext(elementContext);
    }


    public void setNamespaceContext(NamespaceContext elementContext)
    {
        context.setContext(elementContext);
    }


    protected ParserContext context()
    {
        return context;
    }


    /**
     * Reads the next element of the document. With a type the element is read with its builder, else with
     * the builder registered for the element's name.
     */
    public <T> T pull(CodecRegistry<T> type, T recycle, XmlPath path) throws XmlPullParserException, IOException, ParserException
    {
        int event = parser.getEventType();
        while (event != XmlPullParser.START_TAG)
        {
            if (event == XmlPullParser.END_DOCUMENT)
            {
                return null;
            }
            event = parser.next();
        }
        QName name = QName.get(parser.getNamespace(), parser.getName());
        if (type == null)
        {
            type = context.find(name);
            if (type == null)
            {
                throw new ParserException("unknown element " + name);
            }
        }
        if (path == null)
        {
            path = new XmlPath();
        }
        int depth = path.depth();
        try
        {
            return readElement(type, recycle, name, path);
        }
        finally
        {
            path.truncate(depth);
        }
    }


    private <T> T readElement(CodecRegistry<T> type, T recycle, QName name, XmlPath path) throws XmlPullParserException, IOException,
        ParserException
    {
        if (!(type.builder instanceof ObjectBuilder))
        {
            throw new ParserException("no builder for " + name);
        }
        ObjectBuilder<T> builder = type.builder();
        path.push(name);
        Object outerState = context.getState();
        context.setState(null);
        T object = builder.get(type, recycle != null ? recycle : context.takeRecycled(type), context);
        for (int i = 0, count = parser.getAttributeCount(); i < count; ++i)
        {
            String namespace = parser.getAttributeNamespace(i);
            object = builder.update(type, object, QName.get(namespace, parser.getAttributeName(i)), parser.getAttributeValue(i), context);
        }
        StringBuilder text = null;
        boolean children = false;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG)
        {
            if (event == XmlPullParser.START_TAG)
            {
                children = true;
                QName childName = QName.get(parser.getNamespace(), parser.getName());
                CodecRegistry<Object> child = context.find(childName);
                if (child == null || !(child.builder instanceof ObjectBuilder))
                {
                    skip();
                }
                else
                {
                    Object state = context.getState();
                    Object value = readElement(child, null, childName, path);
                    context.setState(state);
                    object = builder.update(type, object, child, value, context);
                }
            }
            else if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT || event == XmlPullParser.ENTITY_REF)
            {
                if (text == null)
                {
                    text = new StringBuilder(64);
                }
                text.append(parser.getText());
            }
            else if (event == XmlPullParser.END_DOCUMENT)
            {
                throw new ParserException("unexpected end of document in " + name);
            }
        }
        if (text != null && (!children || text.toString().trim().length() > 0))
        {
            object = builder.update(type, object, text.toString(), context);
        }
        path.pop();
        object = builder.finish(type, object, context);
        context.setState(outerState);
        return object;
    }


    private void skip() throws XmlPullParserException, IOException
    {
        int depth = 1;
        while (depth > 0)
        {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG)
            {
                ++depth;
            }
            else if (event == XmlPullParser.END_TAG)
            {
                --depth;
            }
            else if (event == XmlPullParser.END_DOCUMENT)
            {
                return;
            }
        }
    }
}
