package permissions;

import android.content.Context;
import android.content.pm.ProviderInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The permissions needed to read and write the content provider of an authority (none if there is no such provider).
 */
public final class PermissionQuery implements Iterable<String>
{
	private final Context context;
	private final String authority;


	public PermissionQuery(Context context, String authority)
	{
		this.context = context;
		this.authority = authority;
	}


	@Override
	public Iterator<String> iterator()
	{
		List<String> permissions = new ArrayList<String>(2);
		ProviderInfo provider = context.getPackageManager().resolveContentProvider(authority, 0);
		if (provider != null)
		{
			if (provider.readPermission != null)
			{
				permissions.add(provider.readPermission);
			}
			if (provider.writePermission != null && !provider.writePermission.equals(provider.readPermission))
			{
				permissions.add(provider.writePermission);
			}
		}
		return permissions.iterator();
	}
}
