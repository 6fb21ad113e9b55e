/*
 * Declares the WebDAV-Push XML vocabulary. Each constant registers a qualified name in the
 * dav-push namespace, together with its builder, in one shared XmlContext. Both the subscribe
 * serializer and the response parser use that context. Registration runs in the static
 * initializers, so the registry is complete only once this class has loaded.
 */
package dav.push;

import java.net.URI;
import java.util.Set;

import builder.AbstractObjectBuilder;
import builder.SetObjectBuilder;
import builder.StringObjectBuilder;
import builder.UriObjectBuilder;
import pull.ParserContext;
import xml.CodecRegistry;
import xml.QName;
import xmlmodel.XmlContext;

public class PushXml
{

    /**
     * Must stay the first static field, because the initializers below register into it in text
     * order and would otherwise see null.
     */
    public final static XmlContext REGISTRY = new XmlContext();
    static final CodecRegistry<String> CLIENT_DATA = CodecRegistry.register(QName.get("urn:ietf:params:xml:ns:dav-push", "client-data"), StringObjectBuilder.INSTANCE, REGISTRY);
    static final CodecRegistry<String> EXPIRES = CodecRegistry.register(QName.get("urn:ietf:params:xml:ns:dav-push", "expires"), StringObjectBuilder.INSTANCE, REGISTRY);
    static final CodecRegistry<String> TOPIC = CodecRegistry.register(QName.get("urn:ietf:params:xml:ns:dav-push", "topic"), StringObjectBuilder.INSTANCE, REGISTRY);
    static final CodecRegistry<URI> TRANSPORT_URI = CodecRegistry.register(QName.get("urn:ietf:params:xml:ns:dav-push", "transport-uri"), UriObjectBuilder.INSTANCE, REGISTRY);
    /**
     * Built from TOPIC children, so TOPIC has to be registered before this line.
     */
    static final CodecRegistry<Set<String>> INVALID_TOPICS = CodecRegistry.register(QName.get("urn:ietf:params:xml:ns:dav-push", "invalid-topics"), new SetObjectBuilder<String>(TOPIC), REGISTRY);
    static final CodecRegistry<PushTransport> SELECTED_TRANSPORT = CodecRegistry.register(QName.get("urn:ietf:params:xml:ns:dav-push", "selected-transport"), PushTransport.SERIALIZER, REGISTRY);
    public final static CodecRegistry<Subscribe> SUBSCRIBE = CodecRegistry.register(QName.get("urn:ietf:params:xml:ns:dav-push", "subscribe"), Subscribe.SERIALIZER, REGISTRY);


    static
    {
        // subscription-error has no constant of its own; it is registered only so that responses
        // can be parsed into a set of topics.
        CodecRegistry.register(QName.get("urn:ietf:params:xml:ns:dav-push", "subscription-error"), new AbstractObjectBuilder<Set<String>>()
        {
            @Override
            public <V> Set<String> update(CodecRegistry<Set<String>> codec, Set<String> memo, CodecRegistry<V> property, V value, ParserContext settings)
            {
                // Only invalid-topics children contribute; any other child leaves the memo
                // unchanged.
                if (property == INVALID_TOPICS)
                {
                    Set<String> topics = (Set<String>) value;
                    // The first set becomes the memo itself. For example, children {a} then {b,c}
                    // give the memo {a}, then {a,b,c}, and the second set is handed back through
                    // recycle after its topics have been copied.
                    if (memo == null)
                    {
                        return topics;
                    }
                    memo.addAll(topics);
                    settings.recycle(INVALID_TOPICS, topics);
                }
                return memo;
            }
        }, REGISTRY);
    }

}
