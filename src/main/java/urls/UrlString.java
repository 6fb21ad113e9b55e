/*
 * Rebuilds URL text from a key, leaving out the scheme or the authority when it is empty.
 */
package urls;

/**
 * The text of a {@link UrlKey}.
 */
public final class UrlString
{
	private final UrlKey key;


	public UrlString(UrlKey key)
	{
		this.key = key;
	}


	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder(64);
		if (key.scheme.length() > 0)
		{
			result.append(key.scheme).append(':');
		}
		if (key.authority.length() > 0)
		{
			result.append("//").append(key.authority);
		}
		return result.append(key.path.toString()).toString();
	}
}
