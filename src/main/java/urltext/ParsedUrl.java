package urltext;

import java.net.URI;

/**
 * The text of a URL split into its components (RFC 3986).
 */
public final class ParsedUrl
{
	public final String scheme;
	public final String authority;
	public final String path;


	/**
	 * @throws IllegalArgumentException
	 *         if the text is no valid URI reference.
	 */
	public ParsedUrl(String url)
	{
		URI uri = URI.create(url);
		this.scheme = uri.getScheme();
		this.authority = uri.getRawAuthority();
		this.path = uri.getRawPath();
	}
}
