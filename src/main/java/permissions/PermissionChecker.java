/*
 * Lists which permissions of a given set the app lacks, checking each with the context whenever an
 * iterator is made, so every iteration reflects the grants at that moment.
 */
package permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The permissions of a set that the app has not been granted.
 */
public final class PermissionChecker implements Iterable<String>
{
	private final Context context;
	private final Iterable<String> permissions;


	public PermissionChecker(Context context, Iterable<String> permissions)
	{
		this.context = context;
		this.permissions = permissions;
	}


	@Override
	public Iterator<String> iterator()
	{
		// An empty set gives an empty iterator, and a permission listed twice is reported twice.
		List<String> missing = new ArrayList<String>();
		for (String permission : permissions)
		{
			if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
			{
				missing.add(permission);
			}
		}
		return missing.iterator();
	}
}
