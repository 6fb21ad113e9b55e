// Stand-in for the platform library's package helper: whether an installed package is in the stopped
// state (force-stopped or never started), in which it can't be bound to.
package platform;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class AttendeeEntity
{
    private AttendeeEntity()
    {
    }


    public static boolean isPackageStopped(Context context, String packageName)
    {
        try
        {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return (info.flags & ApplicationInfo.FLAG_STOPPED) != 0;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }
}
