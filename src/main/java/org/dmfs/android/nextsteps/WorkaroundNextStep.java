package org.dmfs.android.nextsteps;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import res.StringRes;

import steps.NextStep;

/**
 * A NextStep that offers to install a workaround app from the Play Store.
 * 
 *
 */
public class WorkaroundNextStep extends NextStep
{


	public WorkaroundNextStep(Context context, Account account)
	{
		super(context, account);
	}


	/**
	 * The {@link Intent} will open the Play store at the workaround app's page.
	 */
	@Override
	public Intent createIntent()
	{
		// Opens the Play Store details page for the WORKAROUND_PACKAGE string; no package is set,
		// so any VIEW handler may resolve it.
		return new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id="
			+ mContext.getString(StringRes.WORKAROUND_PACKAGE)));
	}


	@Override
	public String buttonText()
	{
		return mContext.getString(StringRes.WORKAROUND_BUTTON);
	}


	@Override
	public String description()
	{
		// Format arguments in order: app name, workaround package, workaround app name.
		return mContext.getString(StringRes.WORKAROUND_DESCRIPTION, mContext.getString(StringRes.APP_NAME), mContext.getString(StringRes.WORKAROUND_PACKAGE),
			mContext.getString(StringRes.WORKAROUND_APP_NAME));
	}


	@Override
	public String title()
	{
		return mContext.getString(StringRes.WORKAROUND_TITLE);
	}


	/**
	 * The workaround is only available on Android 4.1 and, on Samsung devices, on Android 4.2 and 4.3, as long as the workaround app is not installed.
	 */
	@Override
	public boolean isAvailable()
	{
		int sdk_int = Build.VERSION.SDK_INT;
		// && binds tighter than ||: Android 4.1 on any maker, or 4.2 or 4.3 only when the maker is
		// Samsung, ignoring case.
		if (sdk_int == Build.VERSION_CODES.JELLY_BEAN
			|| (sdk_int == Build.VERSION_CODES.JELLY_BEAN_MR1 || sdk_int == Build.VERSION_CODES.JELLY_BEAN_MR2) && "samsung".equalsIgnoreCase(Build.MANUFACTURER))
		{
			// An empty package string means no workaround is configured, so the step is never
			// available.
			if (!TextUtils.isEmpty(mContext.getString(StringRes.WORKAROUND_PACKAGE)))
			{
				try
				{
					// Succeeds only when the package is installed, which falls through to false.
					mContext.getPackageManager().getApplicationInfo(mContext.getString(StringRes.WORKAROUND_PACKAGE), 0);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					// the workaround is available because it's not installed
					return true;
				}
			}
		}
		return false;
	}
}
