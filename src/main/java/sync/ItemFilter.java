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
	 * Leaves the resource at the given URL out of future syncs (e.g. it holds no component of the synced kind).
	 */
	void ignore(String url);


	/**
	 * Tells the filter that the excluded resource at the given URL is gone from the server.
	 */
	void markRemoved(String url);
}
