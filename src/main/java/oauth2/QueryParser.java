package oauth2;

import android.net.Uri;

/**
 * Reads the parameters of an encoded query ("a=1&b=2"), as found in a query or in a fragment.
 */
public class QueryParser
{
	private final Uri uri;


	public QueryParser(String encodedQuery)
	{
		uri = new Uri.Builder().encodedQuery(encodedQuery == null ? "" : encodedQuery).build();
	}


	/**
	 * Returns the decoded value of the first parameter of that name, or null.
	 */
	public String getParameter(String name)
	{
		return uri.getQueryParameter(name);
	}
}
