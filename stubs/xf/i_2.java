// Stand-in for xf.i_2, the XML object library's attribute-value builder (shortened name): the element's
// value is the text of its attribute of the given name.
package xf;

import builder.AbstractObjectBuilder;
import pull.ParserContext;
import xml.CodecRegistry;
import xml.QName;

public final class i_2 extends AbstractObjectBuilder<String>
{
    private final QName attribute;

    public i_2(QName attribute)
    {
        this.attribute = attribute;
    }

    @Override
    public String update(CodecRegistry<String> codec, String object, QName name, String value, ParserContext context)
    {
        return attribute.equals(name) ? value : object;
    }
}
