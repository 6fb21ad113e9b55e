package discovery;

import java.net.URI;

/**
 * What a discovery request found out about one resource: the URIs to look for collections at, and the URIs to follow for more.
 */
public interface ResourceContext
{
	/**
	 * @return The URIs to look for collections at.
	 */
	Iterable<URI> getUris();


	/**
	 * @return The URIs of collection homes the resource names.
	 */
	Iterable<URI> getBaseUri();


	/**
	 * @return Further URIs the resource points to.
	 */
	Iterable<URI> getFilter();
}
