package items;

import xml.CodecRegistry;

/**
 * An item read from the server that carries values under element descriptors.
 */
public interface SyncItem
{
	/**
	 * The value stored under the given descriptor, or null.
	 */
	<T> T getValue(CodecRegistry<T> key);
}
