/*
 * Posts copy-progress notifications on the "ImportWizard" channel, creating that channel on
 * Android O and later if it does not exist yet. One NotificationCompat.Builder is shared by all
 * calls. showProgress, showIndeterminate and showDone each rerun prepareBuilder before setting
 * their own text and progress and posting under the caller's id. cancel removes the notification
 * with that id.
 */
package org.dmfs.android.contactutils.gui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import res.DrawableRes;
import res.StringRes;

public class ImportNotification {
    private Context context;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;

    public ImportNotification(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only when it is missing, so its name, importance and
            // vibration pattern are taken from the first creation.
            NotificationChannel channel = notificationManager.getNotificationChannel("ImportWizard");
            if (channel == null) {
                channel = new NotificationChannel("ImportWizard", this.context.getString(StringRes.import_notification_title), NotificationManager.IMPORTANCE_LOW);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(channel);
            }
        }

        builder = new NotificationCompat.Builder(context, "ImportWizard");
    }


    /**
     * Every show method calls this because the shared builder keeps whatever the previous call set
     * on it.
     */
    private void prepareBuilder() {
        builder.q(true);
        builder.e(true);
        builder.k(context.getString(StringRes.import_notification_title))
                .u(DrawableRes.notification_icon);

        // Intent that opens the DisplayProgressActivity.
        Intent intent = new Intent(context, DisplayProgressActivity.class);
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.q(context);

        // Add the parent stack of DisplayProgressActivity, then the intent itself.
        taskStackBuilder.addParentStack(DisplayProgressActivity.class);
        taskStackBuilder.m(intent);

        // Get the generated PendingIntent...
        PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.i(pendingIntent);
    }

    public void cancel(int notificationId) {
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
    }

    /**
     * Returns the shared builder whatever the id; changes made through it carry into the next show
     * call.
     */
    public NotificationCompat.Builder getBuilder(int notificationId) {
        return builder;
    }

    public void showProgress(int notificationId, int pending_contacts, int copied_contacts) {
        if (context != null && builder != null) {
            prepareBuilder();

            // The maximum is the pending count and the progress is the copied count, so 3 of 12
            // fills a quarter of the bar.
            builder.setProgress(pending_contacts, copied_contacts,
                    false).j(
                    String.format(context.getString(StringRes.copy_progress),
                            copied_contacts, pending_contacts));
            notificationManager.notify(notificationId, builder.b());
        }
    }

    public void showDone(int notificationId) {
        if (notificationManager != null && builder != null) {
            prepareBuilder();
            builder.j(context.getString(StringRes.copy_complete))
                    .setProgress(0, 0,
                            false);
            builder.q(false);
            // Builds a PendingIntent from an empty Intent with request code -1 and hands it to
            // builder.i after the one from prepareBuilder.
            Intent intent = new Intent();

            PendingIntent pendingIntent = PendingIntent.getActivity(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.i(pendingIntent);
            notificationManager.notify(notificationId, builder.b());
        }
    }

    public void showIndeterminate(int notificationId) {
        if (notificationManager != null && builder != null) {
            prepareBuilder();

            builder.j(context.getString(StringRes.copy_waiting));
            // The indeterminate flag with a zero maximum shows a running bar with no known amount.
            builder.setProgress(
                    0, 0, true);
            notificationManager.notify(notificationId, builder.b());
        }
    }
}
