package davclient;

import davresponse.WebDavProperties;
import xml.CodecRegistry;

/**
 * The naming property a collection discovery asks for.
 */
public final class ContactsPropertySet
{
	public static final class Keys
	{
		/**
		 * DAV:displayname.
		 */
		public static final CodecRegistry<String> contactsProperty = WebDavProperties.ContactsPropertySet.displayName;
	}
}
