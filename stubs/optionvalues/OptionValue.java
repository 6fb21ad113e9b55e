// Stands in for the OAuth2 client library's x-www-form-urlencoded parameter list, read from a URI fragment (the
// shape of the token type's fragment: name=value&...).
package optionvalues;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import discovery.DiscoveryUrl;

public final class OptionValue
{
	private final Map<String, String> values = new LinkedHashMap<String, String>();


	public OptionValue(DiscoveryUrl encoded)
	{
		String text = encoded == null ? "" : encoded.toString();
		for (String pair : text.split("&"))
		{
			if (pair.isEmpty())
			{
				continue;
			}
			int eq = pair.indexOf('=');
			values.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}


	/**
	 * The value of the named parameter, or null if there is none.
	 */
	public String get(CharSequence name)
	{
		return values.get(name.toString());
	}


	private static String decode(String text)
	{
		try
		{
			return URLDecoder.decode(text, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new AssertionError(e);
		}
	}
}
