// Stand-in for the XML object library's parser context: what a builder sees while an element is read
// (the element context to look names up in, the pull parser, and objects handed back for reuse).
package pull;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import xml.CodecRegistry;
import xml.NamespaceContext;
import xml.QName;

public class ParserContext
{
    private final Map<CodecRegistry<?>, Object> recycled = new HashMap<CodecRegistry<?>, Object>(16);
    private NamespaceContext context;
    private XmlPullParser parser;
    private Object state;


    public ParserContext(XmlPullParser parser, NamespaceContext context)
    {
        this.parser = parser;
        this.context = context;
    }


    public XmlPullParser getParser()
    {
        return parser;
    }


    public NamespaceContext getContext()
    {
        return context;
    }


    public void setContext(NamespaceContext context)
    {
        this.context = context;
    }


    /**
     * The descriptor for the element name, from this context or else the default one; null if neither has it.
     */
    public <T> CodecRegistry<T> find(QName name)
    {
        CodecRegistry<T> result = context == null ? null : context.<T> get(name);
        return result != null ? result : CodecRegistry.DEFAULT.<T> get(name);
    }


    /**
     * The state the builder of the element being read keeps while it reads it (each element has its own).
     */
    public Object getState()
    {
        return state;
    }


    public void setState(Object state)
    {
        this.state = state;
    }


    /**
     * Hands an object back, so the next element of this type may reuse it.
     */
    public <T> void recycle(CodecRegistry<T> codec, T object)
    {
        if (object != null)
        {
            recycled.put(codec, object);
        }
    }


    /**
     * Takes the object handed back for this type, if any.
     */
    @SuppressWarnings("unchecked")
    public <T> T takeRecycled(CodecRegistry<T> codec)
    {
        return (T) recycled.remove(codec);
    }
}
