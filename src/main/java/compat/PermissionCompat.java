package compat;

import android.content.Context;
import android.os.Process;


/**
 * Permission checks.
 */
public final class PermissionCompat
{
	private PermissionCompat()
	{
	}


	/**
	 * Returns {@link android.content.pm.PackageManager#PERMISSION_GRANTED} if this process holds the permission.
	 */
	public static int checkPermission(Context context, String permission)
	{
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
