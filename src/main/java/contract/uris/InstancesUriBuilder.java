package contract.uris;

import android.net.Uri;

/**
 * The URI of the task instances table of a tasks provider.
 */
public final class InstancesUriBuilder
{
	private InstancesUriBuilder()
	{
	}


	public static Uri getContentUri(String authority)
	{
		return Uri.parse("content://" + authority + "/instances");
	}
}
