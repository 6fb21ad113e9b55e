package resourceid;

import webdav.DavElements;
import xml.CodecRegistry;
import xml.QName;

/**
 * The resource-id property (RFC 5842).
 */
public final class ResourceIdProperties
{
	public static final class Keys
	{
		/**
		 * DAV:resource-id, the href of the resource's unique id.
		 */
		public static final CodecRegistry<String> resourceId = CodecRegistry.create(QName.get("DAV:", "resource-id"), DavElements.HrefTextBuilder.INSTANCE);
	}
}
