package query;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses a query string of the form "key=value&key2=value2" (e.g. the fragment of an auth token type). A null string has no values.
 */
public class QueryParser
{
	private final Map<String, String> values = new HashMap<>();


	public QueryParser(String query)
	{
		if (query == null)
		{
			return;
		}
		for (String part : query.split("&"))
		{
			if (part.isEmpty())
			{
				continue;
			}
			int eq = part.indexOf('=');
			values.put(Uri.decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : Uri.decode(part.substring(eq + 1)));
		}
	}


	/**
	 * Returns the value of the given key, or null if there is none.
	 */
	public String get(String key)
	{
		return values.get(key);
	}
}
