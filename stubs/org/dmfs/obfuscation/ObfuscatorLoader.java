// Stand-in for the obfuscation library's ObfuscatorLoader (not served by any registry): it finds the app's
// ObfuscatorFactory, named by the application meta-data "org.dmfs.obfuscation.FACTORY", and hands on to the
// Obfuscator that factory provides.
package org.dmfs.obfuscation;

import android.content.Context;
import android.content.pm.PackageManager;

public enum ObfuscatorLoader
{
	INSTANCE;

	public interface ObfuscatorFactory
	{
		Class<? extends Obfuscator> getProviderClass();
	}

	private Obfuscator obfuscator;


	private synchronized Obfuscator obfuscator(Context context)
	{
		if (obfuscator == null)
		{
			try
			{
				String factory = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData
					.getString("org.dmfs.obfuscation.FACTORY");
				obfuscator = ((ObfuscatorFactory) Class.forName(factory).newInstance()).getProviderClass().newInstance();
			}
			catch (Exception e)
			{
				throw new IllegalStateException("no obfuscator configured", e);
			}
		}
		return obfuscator;
	}


	public String encrypt(Context context, String salt, String plain)
	{
		return obfuscator(context).encrypt(context, salt, plain);
	}


	public String decrypt(Context context, String salt, String encrypted)
	{
		return obfuscator(context).decrypt(context, salt, encrypted);
	}
}
