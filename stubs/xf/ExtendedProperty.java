// Stand-in for xf.ExtendedProperty, the XML object library's URI builder (shortened name): the element's
// value is the URI its text holds.
package xf;

import java.net.URI;

import serializer.ObjectSerializer;
import serializer.SerializerContext;
import serializer.SerializerException;
import xml.CodecRegistry;
import zf.BaseSettings;

public class ExtendedProperty extends Property<URI>
{
    public final static ExtendedProperty instance = new ExtendedProperty();


    @Override
    public URI create(CodecRegistry<URI> root, URI existing, BaseSettings settings)
    {
        return null;
    }


    @Override
    public URI fallback(CodecRegistry<URI> root, URI inner, String text, BaseSettings settings)
    {
        return URI.create(text.trim());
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
