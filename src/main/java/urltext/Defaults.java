package urltext;

/**
 * Defaults of URL handling.
 */
public final class Defaults
{
	/**
	 * The base path relative paths are resolved against: the root.
	 */
	public static final String DEFAULT_BASE = "/";


	private Defaults()
	{
	}
}
