package permissions;

import android.app.Activity;

/**
 * Asks the user for permissions; the activity gets the answer in onRequestPermissionsResult.
 */
public final class PermissionRequester
{
	private PermissionRequester()
	{
	}


	public static void requestPermissions(Activity activity, String[] permissions, int requestCode)
	{
		activity.requestPermissions(permissions, requestCode);
	}
}
