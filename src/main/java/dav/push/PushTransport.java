/*
 * Holds a push transport's URI and client data. Its serializer writes them as the transport-uri
 * and client-data children of the enclosing element, which Subscribe emits as selected-transport.
 */
package dav.push;

import java.net.URI;

import builder.AbstractObjectBuilder;
import builder.ObjectBuilder;
import serializer.ObjectSerializer;
import serializer.SerializerContext;
import serializer.SerializerException;
import xml.CodecRegistry;

public class PushTransport
{
    public final URI uri;
    public final String clientData;
    /**
     * Children are written in call order: transport-uri first, then client-data.
     */
    public static final ObjectBuilder<PushTransport> SERIALIZER = new AbstractObjectBuilder<PushTransport>()
    {

        @Override
        public void writeChildren(CodecRegistry<PushTransport> codec, PushTransport value, ObjectSerializer.ChildWriter element, SerializerContext serializationContext) throws SerializerException
        {
            element.writeChild(PushXml.TRANSPORT_URI, value.uri, serializationContext);
            element.writeChild(PushXml.CLIENT_DATA, value.clientData, serializationContext);
        }
    };


    public PushTransport(URI uri, String clientData)
    {
        this.uri = uri;
        this.clientData = clientData;
    }
}
