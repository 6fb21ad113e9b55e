package davresponse;

import java.net.URI;

import webdav.PropertyMap;
import xml.CodecRegistry;

/**
 * A resource of a multistatus response: its href, the status of the response (-1 if the response carries property stats instead) and the
 * values of its properties.
 */
public interface DavResource extends PropertyMap
{
	URI getHref();


	/**
	 * @return The status code of the response, or -1 if the response has properties (propstat) instead of a status.
	 */
	int getStatusCode();


	/**
	 * @return The value of the given property, or <code>null</code> if the resource doesn't have it.
	 */
	<T> T getProperty(CodecRegistry<T> property);
}
