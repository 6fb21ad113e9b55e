package urlmodel;

/**
 * The parts of a URL.
 */
public interface UrlParts
{
	/**
	 * A part of a URL.
	 */
	interface Part
	{
		/**
		 * @return The text of the part, or <code>null</code> if the URL has none.
		 */
		String value();
	}


	Part scheme();


	Part authority();


	/**
	 * @return The encoded path, possibly empty.
	 */
	String path();
}
