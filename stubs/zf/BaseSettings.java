// Stand-in for zf.BaseSettings, the XML object library's parser settings (shortened name): the parser
// context, where put(type, object) hands an object back for reuse and getValue/setValue hold the state
// of the element being read.
package zf;

import org.xmlpull.v1.XmlPullParser;

import xml.CodecRegistry;
import xml.NamespaceContext;

public class BaseSettings extends parser.BaseSettings
{
    public BaseSettings(XmlPullParser parser, NamespaceContext context)
    {
        super(parser, context);
    }


    /**
     * The value the builder of the element being read keeps while it reads it (its state).
     */
    public Object getValue()
    {
        return getState();
    }


    public void setValue(Object value)
    {
        setState(value);
    }


    public <T> void put(CodecRegistry<T> type, T object)
    {
        recycle(type, object);
    }
}
