package org.dmfs.android.provider.addressbooks;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public final class AddressBookUris
{
	private static Map<String, AuthorityUris> authorityCache = new HashMap<String, AuthorityUris>(4);


	/**
	 * Synchronized because the cache is a plain HashMap shared by all callers.
	 */
	private static synchronized AuthorityUris forAuthority(String authority)
	{
		AuthorityUris authorityUris = authorityCache.get(authority);
		if (authorityUris == null)
		{
			authorityUris = new AuthorityUris(authority);
			authorityUris.addPath("addressbooks");
			authorityCache.put(authority, authorityUris);
		}
		return authorityUris;
	}

	public final static class AddressBooksUri
	{
		public static Uri addressbooksUri(String authority)
		{
			return forAuthority(authority).getUri("addressbooks");
		}
	}

}
