// Stand-in for the XML object library's builder of name-only elements (under the name one copy gives its
// holder): the element's value is its own name, and it is written as an empty element (also for null).
package builder;

import pull.ParserContext;
import xml.CodecRegistry;
import xml.QName;

public final class DavNamespace
{
    public final static ObjectBuilder<QName> QNAME_BUILDER = new AbstractObjectBuilder<QName>()
    {
        @Override
        public QName get(CodecRegistry<QName> codec, QName recycle, ParserContext context)
        {
            return codec.qualifiedName;
        }
    };


    private DavNamespace()
    {
    }
}
