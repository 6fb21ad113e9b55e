package urlpaths;

/**
 * The base path that relative paths are resolved against.
 */
public final class BaseKey
{
	public final String base;


	public BaseKey(String base)
	{
		this.base = base == null || base.length() == 0 ? "/" : base;
	}
}
