/*
 * Carries the data of a push subscribe request. Its serializer writes one topic element per topic,
 * then the selected transport, then the expiry formatted as a timestamp. The fields are set once
 * in the constructor and are read only by the serializer.
 */
package dav.push;

import java.util.Set;

import builder.AbstractObjectBuilder;
import builder.ObjectBuilder;
import format.TimestampFormat;
import serializer.ObjectSerializer;
import serializer.SerializerContext;
import serializer.SerializerException;
import xml.CodecRegistry;

/**
 * Java representation of the &lt;subscribe&gt; XML tag.
 */
public class Subscribe
{
    /**
     * The write order sets the order of child elements in the request body.
     */
    static final ObjectBuilder<Subscribe> SERIALIZER = new AbstractObjectBuilder<Subscribe>()
    {
        @Override
        public void writeChildren(CodecRegistry<Subscribe> codec, Subscribe value, ObjectSerializer.ChildWriter element, SerializerContext serializationContext) throws SerializerException
        {
            // A null topic set writes no topic elements, the same as an empty set.
            if (value.topics != null)
            {
                for (String topic : value.topics)
                {
                    element.writeChild(PushXml.TOPIC, topic, serializationContext);
                }
            }
            element.writeChild(PushXml.SELECTED_TRANSPORT, value.transport, serializationContext);
            // The long expiry is turned into text by TimestampFormat before it is written.
            element.writeChild(PushXml.EXPIRES, TimestampFormat.format(value.expires), serializationContext);
        }
    };

    private PushTransport transport;
    private Set<String> topics;
    private long expires;


    public Subscribe(PushTransport transport, Set<String> topics, long expires)
    {
        this.transport = transport;
        this.topics = topics;
        this.expires = expires;
    }
}
