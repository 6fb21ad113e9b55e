package markers;

import java.util.List;


/**
 * Finds values of one kind in the blocks a calendar feed scanner cuts out of a feed (for instance the UID of each VEVENT). The values found are
 * {@link MarkedValue}s, whose {@link MarkedValue#getMarker()} is the marker that found them.
 */
public abstract class ContentMarker<T>
{
	/**
	 * Looks at the lines of one block and adds each value found to the given list.
	 * 
	 * @param lines
	 *            The lines of the block in feed order, each without its line break (empty lines included).
	 * @param values
	 *            The values found so far in the block.
	 */
	public abstract void mark(List<byte[]> lines, List<MarkedValue> values);
}
