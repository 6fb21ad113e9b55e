package collection;

import sync2.SyncNames;
import xml.CodecRegistry;

/**
 * The collection properties a collection discovery asks for.
 */
public final class CollectionProperties
{
	public static final class Keys
	{
		/**
		 * DAV:sync-token (RFC 6578).
		 */
		public static final CodecRegistry<String> collectionProperty = SyncNames.SyncTokenName.syncToken;
	}
}
