// Stand-in for xf.IntegerConverter, the XML object library's builder of integer element values: the
// element's text as Integer (null if it isn't a number).
package xf;

import builder.AbstractObjectBuilder;
import pull.ParserContext;
import xml.CodecRegistry;

public final class IntegerConverter extends AbstractObjectBuilder<Integer>
{
    public final static IntegerConverter INSTANCE = new IntegerConverter();


    @Override
    public Integer update(CodecRegistry<Integer> codec, Integer object, String text, ParserContext context)
    {
        try
        {
            return Integer.valueOf(text.trim());
        }
        catch (NumberFormatException e)
        {
            return object;
        }
    }
}
