package org.dmfs.bugNotifications;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import bugnotificationres.BoolRes;
import app.ids.main.IdRes;
import bugnotificationres.LayoutRes;
import caldav.res.StringRes;

/**
 * An activity that reports errors by showing a dialog and offering the user to send the error report by email.
 * <p>
 * You should not use this from calling activities directly. Use {@link Builder} instead.
 */
public class BugNotification extends Activity
{
    /**
     * Provides some diagnostic information about the device. It does only output info that doesn't need any special permissions.
     * 
     * @param asHtml
     *            true if this text should be formatted as HTML, false otherwise
     * @param date
     *            The date of the report.
     * @return The device information.
     */
    private String buildDeviceInfo(boolean asHtml, String date)
    {
        // Falls back to a fixed text if the package cannot be resolved, so the report still shows
        // and no device lines are added.
        PackageInfo packageInfo;
        PackageManager manager = getPackageManager();
        try
        {
            packageInfo = manager.getPackageInfo(getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            return "could not get package info";
        }

        // HTML collapses plain newlines, so the HTML form needs explicit break tags to keep one
        // item per line.
        String linebreak = asHtml ? "<br />\n" : "\n";
        // The two leading breaks put a blank line between the message and this block, e.g.
        // "...message\n\nApp: <package>\nApp version: <name>\nOS version: <SDK int>\n...".
        return new StringBuilder().append(linebreak).append(linebreak).append("App: ").append(packageInfo.packageName).append(linebreak).append("App version: ")
                .append(packageInfo.versionName).append(linebreak).append("OS version: ").append(android.os.Build.VERSION.SDK_INT).append(linebreak)
                .append("OS Info: ").append(android.os.Build.FINGERPRINT).append(linebreak).append("Manufacturer: ").append(android.os.Build.MANUFACTURER)
                .append(linebreak).append("Date: ").append(date).toString();
    }


    /**
     * Store a preference that disables the notification if the "DO NOT SHOW AGAIN" button is pressed.
     */
    private void saveSignaturePreference()
    {
        // The checkbox is hidden when there is no signature, so an opt-out is only ever stored for
        // notifications that carry one.
        if (!TextUtils.isEmpty(mSignature) && mSignatureCheckBox.isChecked())
        {
            // This must be the same file that Builder.display reads, or the opt-out would never
            // suppress anything.
            SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName() + "_preferences", MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            // The key format must match the one display() checks; signature "123" gives
            // "bug_notification_signature_disable:123".
            edit.putBoolean("bug_notification_signature_disable:" + mSignature, true);
            // commit writes synchronously, so the opt-out is stored before finish() ends the
            // activity.
            edit.commit();
        }

    }


    /**
     * Takes a View so it can act as a click handler; stores the opt-out before closing, like every
     * other way out of the dialog.
     */
    public void dismiss(View view)
    {
        saveSignaturePreference();
        finish();
    }


    /**
     * Back also stores the opt-out, so the checkbox applies however the dialog is left.
     */
    @Override
    public void onBackPressed()
    {
        saveSignaturePreference();
        finish();
    }


    private TextView mMessageView;
    private TextView mTitleView;
    private Button mSendButton;
    private CheckBox mSignatureCheckBox;
    private String mSignature;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // The theme must be set before setContentView, or the inflated views would not use it.
        if (intent.getIntExtra(Builder.EXTRA_PRIVATE_THEME, 0) != 0)
        {
            // if asked, set a custom theme.
            setTheme(intent.getIntExtra(Builder.EXTRA_PRIVATE_THEME, 0));
        }

        setContentView(LayoutRes.bug_notification);

        mMessageView = (TextView) findViewById(IdRes.message);
        mTitleView = (TextView) findViewById(IdRes.title);
        mSendButton = (Button) findViewById(IdRes.send_button);
        mSignatureCheckBox = (CheckBox) findViewById(IdRes.disable_signature);

        // get message from an resource id if set
        String message = intent.getIntExtra(Builder.EXTRA_PRIVATE_MESSAGE, 0) != 0 ?
                getString(intent.getIntExtra(Builder.EXTRA_PRIVATE_MESSAGE, 0)) :
                !TextUtils.isEmpty(intent.getStringExtra(Builder.EXTRA_PRIVATE_MESSAGE)) ? intent.getStringExtra(Builder.EXTRA_PRIVATE_MESSAGE) : "";
        // message is never null here; it is empty when neither a resource id nor a non-empty
        // string was given, and then the layout's own text stays and no device info is added.
        if (message != null && message.length() > 0)
        {
            // update message of the dialog
            if (intent.getBooleanExtra(Builder.EXTRA_PRIVATE_ENABLE_HTML, false))
            {
                // Makes links in the HTML text clickable.
                mMessageView.setMovementMethod(LinkMovementMethod.getInstance());
                mMessageView.setText(Html.fromHtml(new StringBuilder()
                        .append(message)
                        .append(intent.getBooleanExtra(Builder.EXTRA_PRIVATE_HIDE_DEVICE_INFO, false) ? "" : buildDeviceInfo(true,
                                intent.getStringExtra(Builder.EXTRA_PRIVATE_DATE_OF_ERROR))).toString()));
            }
            else
            {
                mMessageView.setText(new StringBuilder()
                        .append(message)
                        .append(intent.getBooleanExtra(Builder.EXTRA_PRIVATE_HIDE_DEVICE_INFO, false) ? "" : buildDeviceInfo(false,
                                intent.getStringExtra(Builder.EXTRA_PRIVATE_DATE_OF_ERROR))).toString());
            }
        }
        // get title from an resource id if set
        if (intent.getIntExtra(Builder.EXTRA_PRIVATE_TITLE, 0) != 0)
        {
            // setTitleResId and setTitle share one key, so whichever was called last wins; a
            // string value reads as 0 here and falls through to the string branch.
            mTitleView.setText(intent.getIntExtra(Builder.EXTRA_PRIVATE_TITLE, 0));
        }
        else if (!TextUtils.isEmpty(intent.getStringExtra(Builder.EXTRA_PRIVATE_TITLE)))
        {
            mTitleView.setText(intent.getStringExtra(Builder.EXTRA_PRIVATE_TITLE));
        }
        // should we show the send button?
        if (!intent.getBooleanExtra(Builder.EXTRA_PRIVATE_SHOW_SEND_BUTTON, true))
        {
            mSendButton.setVisibility(View.GONE);
        }

        mSignature = intent.getStringExtra(Builder.EXTRA_PRIVATE_SIGNATURE);

        // Without a signature there is nothing to opt out of, so the checkbox is hidden.
        if (TextUtils.isEmpty(mSignature))
        {
            mSignatureCheckBox.setVisibility(View.GONE);
        }
    }


    /**
     * Create and send an error report containing the message shown in this activity.
     * 
     * @param view
     *            The clicked view.
     */
    public void sendReport(View view)
    {
        // Stores the opt-out first, so it is kept even if no mail app can be started.
        saveSignaturePreference();

        // create an email intent
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(StringRes.report_email) });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Error Report");
        // Sends exactly what the dialog shows, including the device info unless it was hidden.
        emailIntent.putExtra(Intent.EXTRA_TEXT, mMessageView.getText());

        // start intent
        try
        {
            // finish() below runs whether or not this succeeds, so the dialog always closes after
            // a send attempt.
            startActivity(Intent.createChooser(emailIntent, getString(StringRes.send_report_chooser_title)));
        }
        catch (Exception e)
        {
            Log.v(TAG, e.getMessage());
            e.printStackTrace();
            Toast.makeText(this, StringRes.send_report_failed, Toast.LENGTH_LONG).show();
        }

        // finish this activity
        finish();
    }

    private final static String TAG = "org.dmfs.bugNotifications.BugNotification";

    /**
     * A class to create and show a bug notification.
     * <ul>
     * <li>default notification title: the app's label</li>
     * <li>send button: visible, sends an error report via email</li>
     * </ul>
     */
    public static class Builder
    {
        /**
         * Extra containing a signature associated with a notification. It is used to block repeated occurrences of the same notification.
         */
        public final static String EXTRA_PRIVATE_SIGNATURE = "org.dmfs.bugNotifications.SIGNATURE";
        /**
         * Extra containing the message text to be shown in the dialog.
         */
        public final static String EXTRA_PRIVATE_MESSAGE = "org.dmfs.bugNotifications.MESSAGE";
        /**
         * Extra containing the date when the error report was generated.
         */
        public final static String EXTRA_PRIVATE_DATE_OF_ERROR = "org.dmfs.bugNotifications.DATE_OF_REPORT";
        /**
         * Extra containing the title text or the title resource id to be shown in the dialog.
         */
        public final static String EXTRA_PRIVATE_TITLE = "org.dmfs.bugNotifications.TITLE";
        /**
         * Extras containing a boolean indicator if the Send button should be visible.
         */
        public final static String EXTRA_PRIVATE_SHOW_SEND_BUTTON = "org.dmfs.bugNotifications.SHOW_SEND_BUTTON";
        /**
         * An boolean indicator if html code in the message should be formatted and links should be clickable.
         */
        public final static String EXTRA_PRIVATE_ENABLE_HTML = "org.dmfs.bugNotifications.ENABLE_HTML";
        /**
         * An boolean indicator if device info should not be added to the message.
         */
        public final static String EXTRA_PRIVATE_HIDE_DEVICE_INFO = "org.dmfs.bugNotification.HIDE_DEVICE_INFO";
        /**
         * Custom theme to be used for the dialog.
         */
        public final static String EXTRA_PRIVATE_THEME = "org.dmfs.bugNotifications.THEME";

        /**
         * Builder tool for creating bug notifications.
         * 
         * @param context
         */
        public Builder(Context context)
        {
            // The intent targets this activity explicitly; it is used both for the notification's
            // PendingIntent and for direct display.
            mContext = context;
            mIntent = new Intent(context, BugNotification.class);

            // set the default intent parameters
            mIntent.putExtra(EXTRA_PRIVATE_DATE_OF_ERROR, new Date().toString());

            // and generate some reasonable defaults
            final PackageManager packageManager = context.getPackageManager();
            // mTitle and mText are only for the status-bar notification; the dialog title and
            // message travel as intent extras.
            mTitle = context.getApplicationInfo().loadLabel(packageManager).toString();
            mText = context.getText(StringRes.bug_notification_text);
        }


        /**
         * Create a new bug notification with the given throwable result.
         * 
         * @param error
         */
        public Builder(Context context, Throwable error)
        {
            // Defaults must be set first so the error report can then replace the default message
            // and set the signature.
            this(context);

            // set the error report
            setErrorReport(error);
        }


        /**
         * Convert a Throwable into a String suitable for human reading.
         * 
         * @param e
         * @return
         */
        private String formatThrowable(Throwable e)
        {
            // Recurses through the cause chain, e.g. "java.lang.IllegalStateException:
            // boom\n<frames>\ncaused by:\njava.io.IOException: null\n<frames>"; a null message
            // prints as "null".
            Throwable cause = e.getCause();
            return e.getClass().getName() + ": " + e.getMessage() + "\n" + TextUtils.join("\n", e.getStackTrace())
                    + (cause == null ? "" : "\ncaused by:\n" + formatThrowable(cause));
        }


        /**
         * Set the HTML formatting for the given bug notification. If set to <code>true</code> it is assumed that the message contains HTML encoded text. A
         * side effect of this mode is that a <code>LinkMovementMethod</code> is set for the <code>TextView</code> holding the message, this makes links
         * clickable.
         * 
         * @param enable
         *            If <code>true</code> the message text will be parsed and HTML formatting will be applied. If <code>false</code> or omitted the message
         *            text will be used as-is.
         * @return This {@link Builder} instance.
         */
        public Builder setEnableHtml(boolean enable)
        {
            mIntent.putExtra(EXTRA_PRIVATE_ENABLE_HTML, enable);
            return this;
        }


        /**
         * Set the hide device info flag for the given bug notification. If set to <code>true</code> the device info is not added to the message text.
         * 
         * @param hide
         *            If <code>true</code> the device info will be not be added to the message text automatically, e.g. use this for bugs report where device
         *            info is not required. If <code>false</code> or omitted device info will be added to the message text.
         * @return This {@link Builder} instance.
         */
        public Builder setHideDeviceInfo(boolean hide)
        {
            mIntent.putExtra(EXTRA_PRIVATE_HIDE_DEVICE_INFO, hide);
            return this;
        }


        /**
         * Show the notification even if bug notifications are disabled in the preferences.
         * 
         * @param force
         *            If <code>true</code> then the notification is shown even if bug notifications are disabled. Notifications with a disabled signature
         *            are still suppressed.
         * @return The current {@link Builder} instance.
         */
        public Builder setForceEnable(boolean force)
        {
            mForceEnable = force;
            return this;
        }


        /**
         * The message text. If this is <code>null</code> it's assumed that there is no message.
         * <p>
         * NOTE this message is subject to HTML formatting if HTML is enabled with {@link #setEnableHtml(boolean)}.
         * </p>
         * 
         * @param message
         *            The message text.
         * @return The current {@link Builder} instance.
         */
        public Builder setMessage(String message)
        {
            // A null or empty message leaves the layout's default text in place. This does not
            // touch the signature, so calling it after setErrorReport keeps the error's signature.
            mIntent.putExtra(EXTRA_PRIVATE_MESSAGE, message);
            return this;
        }


        /**
         * Set the error to report.
         * 
         * @param error
         *            The {@link Throwable} to report.
         * @return The current {@link Builder} instance.
         */
        public Builder setErrorReport(Throwable error)
        {
            // get default message
            String message = formatThrowable(error);
            // This replaces any message set earlier with setMessage.
            mIntent.putExtra(EXTRA_PRIVATE_MESSAGE, message);

            // set signature
            setSignature(Integer.toString(message.hashCode()));

            // done
            return this;
        }


        /**
         * The title of the notification.
         * 
         * @param textRes
         *            The resource Id of the string to use as title.
         * @return The current {@link Builder} instance.
         */
        public Builder setTitleRes(int textRes)
        {
            // Sets the notification title only; the dialog title is set with setTitleResId or
            // setTitle.
            mTitle = mContext.getString(textRes);
            return this;
        }


        /**
         * Set the ID this notification should use. The ID is also used by {@link NotificationManager#notify(int, android.app.Notification)}.
         * 
         * @see NotificationManager
         * @param id
         *            the ID.
         */
        public Builder setNotificationId(int id)
        {
            // 0, the default, means an id is taken from the shared counter in display().
            mNotificationId = id;
            return this;
        }


        /**
         * Set the secondary text of the notification.
         * 
         * @param textRes
         *            The resource Id of the string to use as sub-text.
         * @return The current {@link Builder} instance.
         */
        public Builder setSubTextRes(int textRes)
        {
            mSubText = mContext.getString(textRes);
            return this;
        }


        /**
         * Whether to show the send button or not. If set to <code>true</code> (the default) a button will be shown that lets the user send an error report.
         * Otherwise no send button will be shown.
         * 
         * @param showSendButton
         *            If <code>true</code> the send button will be visible, otherwise not. The default is <code>true</code>.
         * @return The current {@link Builder} instance.
         */
        public Builder setShowSendButton(boolean showSendButton)
        {
            mIntent.putExtra(EXTRA_PRIVATE_SHOW_SEND_BUTTON, showSendButton);
            return this;
        }


        /**
         * Set a signature to be associated with the current notification. The signature can be used to suppress the notification.
         * 
         * @param signature
         *            A signature that is associated with the current notification.
         * @return The current {@link Builder} instance.
         */
        public Builder setSignature(String signature)
        {
            // Kept in the field for the suppression check in display() and in the intent so the
            // dialog can store the opt-out under the same value.
            mSignature = signature;
            mIntent.putExtra(EXTRA_PRIVATE_SIGNATURE, signature);
            return this;
        }


        /**
         * The text of the notification.
         * 
         * @param textRes
         *            The resource Id of the string to use as text.
         * @return The current {@link Builder} instance.
         */
        public Builder setTextRes(int textRes)
        {
            mText = mContext.getString(textRes);
            return this;
        }


        /**
         * The title of the dialog.
         * 
         * @param titleRes
         *            The resource Id of the string to use as title.
         * @return The current {@link Builder} instance.
         */
        public Builder setTitleResId(int titleRes)
        {
            // Sets the dialog title only; the notification title is set with setTitleRes.
            mIntent.putExtra(EXTRA_PRIVATE_TITLE, titleRes);
            return this;
        }


        /**
         * The title text of the dialog.
         * 
         * @param title
         *            The string to use as title.
         * @return The current {@link Builder} instance.
         */
        public Builder setTitle(String title)
        {
            mIntent.putExtra(EXTRA_PRIVATE_TITLE, title);
            return this;
        }


        /**
         * Shows the bug notification in the notification bar.
         * 
         * @return <code>true</code> if the notification was actually shown, <code>false</code> otherwise.
         * @see #display(boolean)
         */
        public boolean show()
        {
            return display(true);
        }


        /**
         * Display the bug notification configured by this builder.
         * 
         * @param statusBar
         *            Whether to show the notification in the notification bar or directly as an activity. If set to <code>true</code> a notification will be
         *            shown in the notification bar. If <code>false</code> a new activity is started.
         * @return <code>true</code> if the notification was actually shown taking user preferences into account, <code>false</code> otherwise.
         */
        public boolean display(boolean statusBar)
        {
            boolean show;
            Resources res = mContext.getResources();
            SharedPreferences prefs = mContext.getSharedPreferences(mContext.getApplicationContext().getPackageName() + "_preferences", MODE_PRIVATE);
            // The global switch defaults to a bool resource. Forcing bypasses only this switch; a
            // disabled signature still suppresses the notification.
            if (prefs.getBoolean("bug_notification_enable", res.getBoolean(BoolRes.bug_notification_enable_default)) || mForceEnable)
            {
                // the dialog should be shown if no signature is given or if the notification with this signature is enabled.
                show = mSignature == null || !prefs.getBoolean("bug_notification_signature_disable:" + mSignature, false);
            }
            else
            {
                show = false;
            }

            // The return value reflects only the preference checks, not whether posting or
            // starting actually succeeded.
            if (show)
            {
                if (statusBar)
                {
                    NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                    u.h_2.d_2 n = new u.h_2.d_2(mContext, "sync_errors");
                    n.e(true);
                    n.z(mText);
                    n.A(System.currentTimeMillis());
                    n.u(android.R.drawable.stat_notify_sync);
                    // without an explicit id every notification gets a new one
                    int id;
                    synchronized (BugNotification.class)
                    {
                        id = mNotificationId == 0 ? ++notificationCounter : mNotificationId;
                    }
                    // The notification id is the request code, so each notification keeps its own
                    // PendingIntent; FLAG_UPDATE_CURRENT only replaces extras for the same id.
                    n.i(PendingIntent.getActivity(mContext.getApplicationContext(), id, mIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                    n.k(mTitle);
                    if (mSubText != null)
                    {
                        n.j(mSubText);
                    }
                    manager.notify(id, n.b());
                }
                else
                {
                    mContext.startActivity(mIntent);
                }
            }

            return show;
        }

        private final Intent mIntent;
        private final Context mContext;
        private String mSignature;
        private String mTitle;
        private String mSubText = null;
        private int mNotificationId = 0;
        private CharSequence mText;
        private boolean mForceEnable = false;

    }

    /**
     * Shared by all builders in the process and pre-incremented, so the first automatic id is
     * 836321827; it restarts with the process.
     */
    private static int notificationCounter = 836321826;

}
