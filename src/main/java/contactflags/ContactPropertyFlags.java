/*
 * Gives three push property codecs from CalendarExtensions.ContactPropertyFlags new names.
 */
package contactflags;

import java.net.URI;
import java.util.Map;

import push.CalendarExtensions;
import push.PushSubscription;
import xml.CodecRegistry;

/**
 * The push properties a calendar discovery asks for when push is enabled.
 */
public final class ContactPropertyFlags
{
	/**
	 * Each field holds the same registry instance as its source, so the two names refer to one
	 * codec.
	 */
	public static final class Keys
	{
		public static final CodecRegistry<String> primaryFlag = CalendarExtensions.ContactPropertyFlags.pushTopic;
		public static final CodecRegistry<URI> secondaryFlag = CalendarExtensions.ContactPropertyFlags.pushSubscribeUrl;
		public static final CodecRegistry<Map<URI, PushSubscription>> tertiaryFlag = CalendarExtensions.ContactPropertyFlags.extraProperties;
	}
}
