package push;

import java.net.URI;
import java.util.Map;

import builder.StringObjectBuilder;
import builder.UriObjectBuilder;
import xml.CodecRegistry;
import xml.QName;

/**
 * The push properties of a calendar collection.
 */
public final class CalendarExtensions
{
	public static final class ContactPropertyFlags
	{
		/**
		 * DAV:push-topic: the topic the server pushes changes of the collection under.
		 */
		public static final CodecRegistry<String> pushTopic = CodecRegistry.create(QName.get("DAV:", "push-topic"), StringObjectBuilder.INSTANCE);

		/**
		 * DAV:push-subscribe-url: where to subscribe to the pushes.
		 */
		public static final CodecRegistry<URI> pushSubscribeUrl = CodecRegistry.create(QName.get("DAV:", "push-subscribe-url"),
			UriObjectBuilder.INSTANCE);

		/**
		 * DAV:push-transports: the push transports the server offers, by transport URI.
		 */
		public static final CodecRegistry<Map<URI, PushSubscription>> extraProperties = CodecRegistry.create(QName.get("DAV:", "push-transports"),
			null);
	}
}
