// Stand-in for xf.h_2, the XML object library's token set builder (shortened name): the element's value
// is the set of the values the given text builder makes of the tokens of its text (separated by white
// space or commas).
package xf;

import java.util.HashSet;
import java.util.Set;

import builder.AbstractObjectBuilder;
import builder.ObjectBuilder;
import pull.ParserContext;
import pull.ParserException;
import xml.CodecRegistry;

public final class h_2<T> extends AbstractObjectBuilder<Set<T>>
{
    private final ObjectBuilder<T> tokenBuilder;

    public h_2(ObjectBuilder<T> tokenBuilder)
    {
        this.tokenBuilder = tokenBuilder;
    }

    @Override
    public Set<T> get(CodecRegistry<Set<T>> codec, Set<T> recycle, ParserContext context)
    {
        if (recycle != null)
        {
            recycle.clear();
            return recycle;
        }
        return new HashSet<T>();
    }

    @Override
    public Set<T> update(CodecRegistry<Set<T>> codec, Set<T> object, String text, ParserContext context) throws ParserException
    {
        for (String token : text.split("[\\s,]+"))
        {
            if (token.length() > 0)
            {
                object.add(tokenBuilder.finish(null, tokenBuilder.update(null, tokenBuilder.get(null, null, context), token, context), context));
            }
        }
        return object;
    }
}
