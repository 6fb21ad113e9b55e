/*
 * Holds the parsed content URIs for one authority, keyed by table name; the null key maps to the
 * bare authority URI.
 */
package org.dmfs.android.provider.addressbooks;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class AuthorityUris
{

	public final String authority;
	private final Map<String, Uri> uris = new HashMap<String, Uri>(16);


	AuthorityUris(String authority)
	{
		this.authority = authority;
		this.uris.put(null, Uri.parse("content://" + authority));
	}


	void addPath(String table)
	{
		this.uris.put(table, Uri.parse("content://" + authority + "/" + table));
	}


	public Uri getUri(String table)
	{
		// Returns null for a table that addPath never registered.
		return this.uris.get(table);
	}
}
