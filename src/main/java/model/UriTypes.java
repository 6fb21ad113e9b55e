package model;

import builder.StringObjectBuilder;
import xml.CodecRegistry;
import xml.QName;

/**
 * Keys of DAV properties kept in the key-value store of an entity.
 */
public final class UriTypes
{
	/**
	 * Properties shared by all collections.
	 */
	public final static class ContactsPropertySet
	{
		/**
		 * The display name of a collection (DAV:displayname). Contains a {@link String} value.
		 */
		public final static CodecRegistry<String> DISPLAY_NAME = CodecRegistry.register(QName.get("DAV:", "displayname"), StringObjectBuilder.INSTANCE);


		private ContactsPropertySet()
		{
		}
	}


	private UriTypes()
	{
	}
}
