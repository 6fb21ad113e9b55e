package com.taltevel.smoothsetup.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import holder.ValueHolder;

/**
 * Loads the {@link ApplicationInfo} of the app of the given Context, with the given {@link PackageManager} flags.
 */
public final class ApplicationInfoLoader implements ValueHolder<ApplicationInfo>
{
    private final Context mContext;
    private final int mFlags;


    public ApplicationInfoLoader(Context context, int flags)
    {
        mContext = context;
        mFlags = flags;
    }


    @Override
    public ApplicationInfo value()
    {
        try
        {
            return mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), mFlags);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new RuntimeException("Can't load own application info", e);
        }
    }
}
