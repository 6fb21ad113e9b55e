package data.membership;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps path names to content URIs under one authority; the
 * {@code null} key maps to the authority root.
 */
public class UriRegistry
{

	private final Map<String, Uri> uriMap = new HashMap<>();
	public final String authority;

	UriRegistry(final String authority)
	{
		super();
		this.authority = authority;
		// The null key maps to the authority root; HashMap accepts null keys.
		uriMap.put(null, Uri.parse("content://" + authority));
	}

	void addUri(final String path)
	{
		final String uri = "content://" + authority + '/' + path;
		// Adding a path twice replaces the earlier URI.
		uriMap.put(path, Uri.parse(uri));
	}

	public Uri getUri(final String path)
	{
		// Returns null for a path never added; null returns the root URI.
		return uriMap.get(path);
	}

}
