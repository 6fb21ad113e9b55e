package contract.uris;

import android.net.Uri;

/**
 * The URI of the task lists table of a tasks provider.
 */
public final class ListsUriBuilder
{
	private ListsUriBuilder()
	{
	}


	public static Uri getContentUri(String authority)
	{
		return Uri.parse("content://" + authority + "/tasklists");
	}
}
