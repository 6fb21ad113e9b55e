package addressdata;

import java.util.Set;

import acl.AddressDataProperties;
import xml.CodecRegistry;
import xml.QName;

/**
 * The access control property a collection discovery asks for.
 */
public final class AddressDataInfo
{
	public static final class Keys
	{
		/**
		 * DAV:current-user-privilege-set.
		 */
		public static final CodecRegistry<Set<QName>> addressDataProperty = AddressDataProperties.AddressDataInfo.currentUserPrivileges;
	}
}
