package acl;

import java.util.Set;

import builder.SetObjectBuilder;
import webdav.DavElements;
import xml.CodecRegistry;
import xml.QName;

/**
 * Access control properties (RFC 3744).
 */
public final class AddressDataProperties
{
	public static final class AddressDataInfo
	{
		/**
		 * DAV:current-user-privilege-set: the privileges the current user has.
		 */
		public static final CodecRegistry<Set<QName>> currentUserPrivileges = CodecRegistry.create(QName.get("DAV:", "current-user-privilege-set"),
			new SetObjectBuilder<QName>(DavElements.privilege));
	}
}
