// Stand-in for xf.j_2, the XML object library's text builder (shortened name): a is the shared builder
// whose value is the element's text, trimmed.
package xf;

import builder.AbstractObjectBuilder;
import pull.ParserContext;
import xml.CodecRegistry;

public final class j_2 extends AbstractObjectBuilder<String>
{
    public static final j_2 a = new j_2();

    private j_2()
    {
    }

    @Override
    public String update(CodecRegistry<String> codec, String object, String text, ParserContext context)
    {
        return object == null ? text.trim() : (object + text).trim();
    }
}
