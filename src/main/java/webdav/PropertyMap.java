package webdav;

import xml.CodecRegistry;

/**
 * Typed values of the properties of a DAV resource, by property.
 */
public interface PropertyMap
{
	/**
	 * @return The value of the given property or <code>null</code> if the resource doesn't have it.
	 */
	<T> T get(CodecRegistry<T> property);
}
