/*
 * Turns a path into comparable text. A relative or empty path is first resolved against the base,
 * then percent-encodings are normalized, then dot segments are removed, so differently written
 * forms of one path give the same text.
 */
package urlpaths;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A path in normal form (RFC 3986, 6.2.2): resolved against a base, without dot segments, percent-encodings in upper case and unreserved
 * characters decoded. Equal paths have equal keys.
 */
public final class PathKey
{
	private final String normalized;


	public PathKey(String path, BaseKey base)
	{
		// An empty or null path gives the base itself; a relative one replaces what follows the
		// base's last slash, e.g. base /a/b.ics and c.ics give /a/c.ics.
		String full = path == null || path.length() == 0 ? base.base : path.startsWith("/") ? path : base.base.substring(0, base.base.lastIndexOf('/') + 1) + path;
		this.normalized = removeDotSegments(normalizeEncoding(full));
	}


	private static String normalizeEncoding(String path)
	{
		StringBuilder result = new StringBuilder(path.length());
		for (int i = 0; i < path.length(); ++i)
		{
			char c = path.charAt(i);
			if (c == '%' && i + 2 < path.length())
			{
				try
				{
					int value = Integer.parseInt(path.substring(i + 1, i + 3), 16);
					char decoded = (char) value;
					// Only ASCII letters, digits and - . _ ~ are decoded, e.g. %41 becomes A while
					// %2f stays %2F.
					if (Character.isLetterOrDigit(decoded) && value < 128 || decoded == '-' || decoded == '.' || decoded == '_' || decoded == '~')
					{
						result.append(decoded);
					}
					else
					{
						result.append('%').append(path.substring(i + 1, i + 3).toUpperCase(Locale.ENGLISH));
					}
					i += 2;
					continue;
				}
				catch (NumberFormatException e)
				{
					// not an encoding, keep it
				}
			}
			result.append(c);
		}
		return result.toString();
	}


	private static String removeDotSegments(String path)
	{
		String[] segments = path.split("/", -1);
		List<String> output = new ArrayList<String>(segments.length);
		for (int i = 0; i < segments.length; ++i)
		{
			String segment = segments[i];
			boolean last = i == segments.length - 1;
			if (".".equals(segment))
			{
				// A trailing dot segment leaves an empty last segment so the result ends in a
				// slash, e.g. /a/b/.. gives /a/.
				if (last)
				{
					output.add("");
				}
			}
			else if ("..".equals(segment))
			{
				// The first, empty entry before the leading slash is kept, so /a/../../b gives /b.
				if (output.size() > 1)
				{
					output.remove(output.size() - 1);
				}
				if (last)
				{
					output.add("");
				}
			}
			else
			{
				output.add(segment);
			}
		}
		StringBuilder result = new StringBuilder(path.length());
		for (int i = 0; i < output.size(); ++i)
		{
			if (i > 0)
			{
				result.append('/');
			}
			result.append(output.get(i));
		}
		// A join that comes out empty, e.g. for a path of just a dot, becomes the root.
		return result.length() == 0 ? "/" : result.toString();
	}


	@Override
	public String toString()
	{
		return normalized;
	}
}
