package resourceinfo;

import java.util.Set;

import webdav.DavElements;
import xml.CodecRegistry;
import xml.QName;

/**
 * Properties about what a resource supports.
 */
public final class ResourceProperties
{
	public static final class ResourceTypeInfo
	{
		/**
		 * DAV:supported-privilege-set (RFC 3744): all privileges the resource supports.
		 */
		public static final CodecRegistry<Set<QName>> supportedPrivileges = CodecRegistry.create(QName.get("DAV:", "supported-privilege-set"),
			new DavElements.PrivilegeSetBuilder());
	}
}
