package stamps;

/**
 * Picks the lines a {@link StampMarker} leaves out of its stamp.
 */
public interface StampPredicate
{
	/**
	 * @param line
	 *            A line of a block, without its line break.
	 * @return <code>true</code> if the line is to be left out.
	 */
	boolean matches(String line);
}
