// Stand-in for the XML object library's UriObjectBuilder: the element's value is the URI its text holds.
package builder;

import java.net.URI;
import java.net.URISyntaxException;

import pull.ParserContext;
import pull.ParserException;
import serializer.ObjectSerializer;
import serializer.SerializerContext;
import serializer.SerializerException;
import xml.CodecRegistry;

public class UriObjectBuilder extends AbstractObjectBuilder<URI>
{
    public final static UriObjectBuilder INSTANCE = new UriObjectBuilder();


    @Override
    public URI get(CodecRegistry<URI> codec, URI recycle, ParserContext context)
    {
        return null;
    }


    @Override
    public URI update(CodecRegistry<URI> codec, URI object, String text, ParserContext context) throws ParserException
    {
        try
        {
            return new URI(text.trim());
        }
        catch (URISyntaxException e)
        {
            throw new ParserException("invalid URI " + text, e);
        }
    }


    @Override
    public void writeChildren(CodecRegistry<URI> codec, URI object, ObjectSerializer.ChildWriter writer, SerializerContext context)
        throws SerializerException
    {
        if (object != null)
        {
            writer.writeText(object.toString());
        }
    }
}
