package sync;

/**
 * Tells a DAV client which resources of a collection to leave out of a sync.
 */
public interface ItemFilter
{
	/**
	 * Whether the resource at the given URL is to be left out.
	 */
	boolean isExcluded(String url);


	/**
	 * Tells the filter that the excluded resource at the given URL is gone from the server.
	 */
	void markRemoved(String url);
}
