/*
 * Answers user agent template tokens: each token is trimmed and lower-cased, version values come
 * from the package manager's record of this app, the other values come from android.os.Build, and
 * null comes back for a null or unknown token.
 */
package app.dav2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import resolver.TokenResolver;


/**
 * Resolves the placeholders of the user agent template with facts about the app and the device: <code>{version}</code>,
 * <code>{versioncode}</code>, <code>{package}</code>, <code>{android}</code>, <code>{sdk}</code>, <code>{model}</code>,
 * <code>{manufacturer}</code>, <code>{device}</code>.
 */
public class CertificateHandler implements TokenResolver
{
	private final Context context;


	public CertificateHandler(Context context)
	{
		this.context = context;
	}


	@Override
	public String resolve(String token)
	{
		if (token == null)
		{
			return null;
		}
		// Trimming lets " SDK " match "sdk"; lower-casing uses the default locale.
		String name = token.trim().toLowerCase();
		if ("version".equals(name) || "app_version".equals(name) || "versioncode".equals(name))
		{
			try
			{
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				// versioncode gives the long version code as decimal text; version and app_version
				// give versionName.
				return "versioncode".equals(name) ? Long.toString(info.getLongVersionCode()) : info.versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// If the own package can't be found, the result is null, as for an unknown token.
				return null;
			}
		}
		if ("package".equals(name))
		{
			return context.getPackageName();
		}
		if ("android".equals(name) || "android_version".equals(name) || "os_version".equals(name))
		{
			return Build.VERSION.RELEASE;
		}
		if ("sdk".equals(name))
		{
			return Integer.toString(Build.VERSION.SDK_INT);
		}
		if ("model".equals(name))
		{
			return Build.MODEL;
		}
		if ("manufacturer".equals(name))
		{
			return Build.MANUFACTURER;
		}
		if ("device".equals(name))
		{
			return Build.DEVICE;
		}
		return null;
	}
}
