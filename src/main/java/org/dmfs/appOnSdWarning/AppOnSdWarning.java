/*
 * Warns the user when the app is installed on external storage. A static entry point reads a
 * stored timestamp, checks the install location and posts a notification. The activity shows the
 * warning text with tappable links and a "don't show again" box. Pressing OK with the box checked
 * stores the current time under the same preference key the static check reads, which suppresses
 * notifications until the interval has passed. With the box unchecked nothing is stored, so the
 * next check may warn again.
 */
package org.dmfs.appOnSdWarning;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import notifications.AttendeeWriter;

import entities.ReminderEntity;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import app.ids.main.IdRes;
import app.ids.main.LayoutRes;
import app.ids.main.PreferenceResources;
import app.ids.main.ResourceIdGroupK;

import errors.ResourceException;

public class AppOnSdWarning extends Activity
{
    /**
     * Milliseconds added to the stored timestamp before comparing it with
     * System.currentTimeMillis().
     */
    private static final long MIN_TIME_BETWEEN_WARNINGS = 2109194240L;

    private static final int NOTIFICATION_ID_APP_ON_SD = 8912792;

    private TextView mMessageView;
    private CheckBox mDontShowAgainCheckbox;


    public static void showWarningIfNeeded(Context context)
    {
        // The preference file is named after the package plus "_preferences", the same name that
        // ok() writes to.
        String appName = context.getApplicationContext().getPackageName();

        // A missing key reads as 0, so the first check compares the interval alone with the clock
        // and always goes on to the storage test.
        long l = context.getSharedPreferences(appName + "_preferences", Context.MODE_PRIVATE).getLong("last_app_on_sd_warningx",
                0);
        l += MIN_TIME_BETWEEN_WARNINGS;
        // Example: a stored value of 1000 gives a threshold of 2109195240, so the storage test
        // runs only once the clock passes that value.
        if (l < System.currentTimeMillis())
        {
            // Newer platform versions report the install location through an ApplicationInfo flag;
            // older ones fall back to inspecting the files directory path.
            if (Build.VERSION.SDK_INT > 7)
            {
                PackageManager mgr = context.getPackageManager();
                try
                {
                    ApplicationInfo info = mgr.getPackageInfo(appName, 0).applicationInfo;
                    if ((info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE)
                    {
                        postWarningNotification(context);
                    }
                }
                catch (PackageManager.NameNotFoundException e)
                {
                }
            }
            else
            {
                try
                {
                    String path = context.getFilesDir().getAbsolutePath();
                    // A files directory under /mnt/ or under the external storage root is taken to
                    // mean the app is installed externally.
                    if (path.startsWith("/mnt/") || path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))
                    {
                        postWarningNotification(context);
                    }
                }
                catch (Throwable t)
                {
                }
            }
        }
    }


    private static void postWarningNotification(Context context)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try
        {
            // The fixed id means repeated warnings replace the earlier notification instead of
            // stacking.
            notificationManager.notify(
                    NOTIFICATION_ID_APP_ON_SD,
                    AttendeeWriter.createBuilder(context, PreferenceResources.APP_ON_SD, new ReminderEntity(context)).build());

        }
        catch (IOException | XmlPullParserException | ResourceException e)
        {
            // Just don't show anything, then.
            e.printStackTrace();
        }
    }


    public void ok(View v)
    {
        // Only a checked box records the time; leaving it unchecked lets the next check warn
        // again.
        if (mDontShowAgainCheckbox.isChecked())
        {
            SharedPreferences.Editor edit = getSharedPreferences(getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE).edit();
            edit.putLong("last_app_on_sd_warningx", System.currentTimeMillis());
            // commit writes synchronously, so the timestamp is stored before the activity
            // finishes.
            edit.commit();
        }
        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.APP_ON_SD_WARNING);

        PackageManager pm = getPackageManager();
        ApplicationInfo ai = getApplicationInfo();
        String name = ai.loadLabel(pm).toString();
        setTitle(name);
        mMessageView = (TextView) findViewById(IdRes.MESSAGE);
        mDontShowAgainCheckbox = (CheckBox) findViewById(IdRes.DONT_SHOW_AGAIN);
        // Needed so the links in the HTML message respond to taps.
        mMessageView.setMovementMethod(LinkMovementMethod.getInstance());

        // The app label read above is inserted into the message string before it is parsed as
        // HTML.
        mMessageView.setText(Html.fromHtml(getString(ResourceIdGroupK.APP_ON_SD_WARNING_MESSAGE, name)));
    }
}
