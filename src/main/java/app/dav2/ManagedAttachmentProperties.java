/*
 * Groups the three RFC 8607 managed-attachment property codecs from CalDavProperties under short
 * names, so a calendar discovery can request the attachment server URL and the size and count
 * limits.
 */
package app.dav2;

import java.net.URI;

import xml.CodecRegistry;

/**
 * The managed attachment properties (RFC 8607) a calendar discovery asks for.
 */
public final class ManagedAttachmentProperties
{
	public static final class Keys
	{
		public static final CodecRegistry<URI> serverUrlProperty = CalDavProperties.ManagedAttachmentProperties.WEB_DAV_PROPERTY_MANAGED_ATTACHMENTS_SERVER_URL;
		public static final CodecRegistry<Integer> maxAttachmentSizeProperty = CalDavProperties.ManagedAttachmentProperties.WEB_DAV_PROPERTY_MAX_ATTACHMENT_SIZE;
		public static final CodecRegistry<Integer> maxAttachmentsPerResourceProperty = CalDavProperties.ManagedAttachmentProperties.WEB_DAV_PROPERTY_MAX_ATTACHMENTS_PER_RESOURCE;
	}
}
