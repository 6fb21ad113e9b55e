/*
 * Reads the system-wide HTTP proxy from the settings table that holds it on the running API level.
 * It parses that host:port text into an HttpHost, or returns null when no proxy is set.
 */
package app.dav2;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.apache.http.HttpHost;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public final class ProxyUtils
{
    public static HttpHost getSystemProxy(Context context)
    {
        String proxy;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.CUPCAKE)
        {
            proxy = Settings.System.getString(context.getContentResolver(), Settings.System.HTTP_PROXY);
        }
        else
        {
            ContentResolver contentResolver = context.getContentResolver();
            proxy = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? Settings.Secure.getString(contentResolver, Settings.Secure.HTTP_PROXY)
                    : Settings.Global.getString(contentResolver, Settings.Global.HTTP_PROXY);
        }

        return parseProxy(proxy);
    }


    public static HttpHost getProxyOrDefault(Context context, String proxy)
    {
        // An explicit proxy string takes precedence and only null falls back to the system
        // setting, while an empty string means no proxy.
        return proxy == null ? getSystemProxy(context) : parseProxy(proxy);
    }


    private static HttpHost parseProxy(String proxy)
    {
        // no proxy given
        if (proxy == null || proxy.length() == 0)
        {
            return null;
        }

        // The text splits at the first colon: "myproxy:8080" gives host myproxy and port 8080,
        // "myproxy" fails for the missing port, and "myproxy:x" fails for the invalid port.
        int colon = proxy.indexOf(':');
        if (colon < 0)
        {
            throw new IllegalArgumentException(String.format("invalid proxy string (missing port): '%s'", proxy));
        }
        try
        {
            return new HttpHost(proxy.substring(0, colon), Integer.parseInt(proxy.substring(colon + 1)));
        }
        catch (NumberFormatException err)
        {
            throw new IllegalArgumentException(String.format("invalid proxy string (invalid port): '%s'", proxy));
        }
    }
}
