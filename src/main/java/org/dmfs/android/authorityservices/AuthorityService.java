package org.dmfs.android.authorityservices;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.List;

import app.sync3.CalendarSyncBinder;

/**
 * Base for services that hand out a different binder per intent action; subclasses create the
 * binders.
 */
public abstract class AuthorityService extends Service
{

    /**
     * Build a service intent to use with bindService from a given package context, action and data uri.
     *
     * @param context
     *         The source context.
     * @param action
     *         The action of the service intent.
     * @param parentUri
     *         The "parent" uri of the data to be processed.
     *
     * @return A new intent or NULL if no service found for the given arguments.
     */
    public static Intent buildServiceIntent(Context context, String action, Uri parentUri)
    {
        Intent intent = new Intent();
        intent.setAction(action);

        // Set data as a directory or item type, depending on the URI path type
        if (TextUtils.isEmpty(parentUri.getPath()))
        {
            intent.setDataAndType(parentUri, "vnd.android.cursor.dir/vnd.org.dmfs.authority.mimetype");
        }
        else
        {
            if (!"com.android.calendar".equals(parentUri.getAuthority()))
            {
                intent.setData(parentUri);
            }
            else
            {
                // items of the calendar provider get an explicit MIME type
                intent.setDataAndType(parentUri, "vnd.android.cursor.item/vnd.org.dmfs.calendar");
            }
        }

        // Limits resolution to services declared by this app's own package.
        intent.setPackage(context.getPackageName());

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> result = packageManager.queryIntentServices(intent, 0);

        // Exactly one service must match; more than one is treated as a manifest error instead of
        // picking one.
        if (result.size() > 1)
        {
            throw new SecurityException("Found more than one service to handle edition, check you manifest.");
        }
        else if (result.size() == 0)
        {
            return null;
        }

        ServiceInfo info = result.get(0).serviceInfo;
        // An explicit component makes the intent usable with bindService.
        intent.setComponent(new ComponentName(info.applicationInfo.packageName, info.name));

        return intent;
    }


    @Override
    public final IBinder onBind(Intent intent)
    {
        // The intent must carry an action, since switching on a null string throws; both handled
        // actions also dereference the data uri.
        switch (intent.getAction())
        {
            case "org.dmfs.action.AUTHORITY_MANAGER":
                return createAuthorityManager(intent.getData().getAuthority());
            case "org.dmfs.action.SETTINGS_MANAGER":
                return createSettingsManager(intent.getData());
        }

        // Not a supported action, don't return a binder
        return null;
    }

    /**
     * Creates the binder returned for the authority manager action.
     */
    protected abstract CalendarSyncBinder createAuthorityManager(String authority);

    /**
     * Creates a new instance of a {@link DataBinder} to handle settings operations for the given uri.
     */
    protected abstract DataBinder createSettingsManager(Uri uri);

}
