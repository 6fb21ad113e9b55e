package urls;

import java.util.Locale;

import urlpaths.PathKey;

/**
 * A URL in normal form: scheme and host in lower case, without the default port of the scheme, with a normal path. Equal URLs have equal
 * keys.
 */
public final class UrlKey
{
	public final String scheme;
	public final String authority;
	public final PathKey path;


	public UrlKey(String scheme, String authority, PathKey path)
	{
		this.scheme = scheme == null ? "" : scheme.toLowerCase(Locale.ENGLISH);
		this.authority = normalizeAuthority(this.scheme, authority);
		this.path = path;
	}


	private static String normalizeAuthority(String scheme, String authority)
	{
		if (authority == null)
		{
			return "";
		}
		int at = authority.lastIndexOf('@');
		String userInfo = at >= 0 ? authority.substring(0, at + 1) : "";
		String hostPort = authority.substring(at + 1).toLowerCase(Locale.ENGLISH);
		if ("http".equals(scheme) && hostPort.endsWith(":80"))
		{
			hostPort = hostPort.substring(0, hostPort.length() - 3);
		}
		else if ("https".equals(scheme) && hostPort.endsWith(":443"))
		{
			hostPort = hostPort.substring(0, hostPort.length() - 4);
		}
		return userInfo + hostPort;
	}
}
