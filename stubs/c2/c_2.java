// Stand-in for c2.c_2, a shortened library class: the app's User-Agent product token
// ("package/version") read from the context's package.
package c2;

import android.content.Context;
import android.content.pm.PackageManager;

public final class c_2
{
    private final Context context;


    public c_2(Context context)
    {
        this.context = context;
    }


    public String a()
    {
        try
        {
            return context.getPackageName() + "/" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return context.getPackageName();
        }
    }
}
