/*
 * Holds the registry key for DAV:displayname, pairing its qualified name with a builder that reads
 * the value as text.
 */
package davresponse;

import builder.StringObjectBuilder;
import xml.CodecRegistry;
import xml.QName;

/**
 * WebDAV properties of a resource.
 */
public final class WebDavProperties
{
	public static final class ContactsPropertySet
	{
		/**
		 * DAV:displayname.
		 */
		public static final CodecRegistry<String> displayName = CodecRegistry.create(QName.get("DAV:", "displayname"), StringObjectBuilder.INSTANCE);
	}
}
