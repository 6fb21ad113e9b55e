/*
 * Reacts to two broadcasts: after this package is replaced, it posts a notification only when the
 * system-wide automatic sync setting is off. On the custom enable action, it switches that setting
 * on and posts a confirming notification. Both notifications share one id, so the confirmation
 * replaces the earlier warning instead of appearing beside it. Failures while building either
 * notification are caught and ignored, so that step never ends the broadcast with an exception.
 */
package org.dmfs.android.syncutils;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import notifications.AttendeeWriter;

import entities.ReminderEntity;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import app.ids.main.PreferenceResources;

import compat.NotificationHelper;

import errors.ResourceException;

/**
 * Broadcast receiver that notifies the user if master-sync is disabled after an application update and enables master-sync on request.
 *
 */
public class AppUpdatedBroadcastReceiver extends BroadcastReceiver
{

    /**
     * Shared id for both notifications; reusing it makes the later notify call replace the earlier
     * notification.
     */
    private static final int NOTIFICATION_ID_MASTER_SYNC = 989072349;


    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any action other than the two cases below falls through and does nothing.
        switch (intent.getAction())
        {
            case "android.intent.action.MY_PACKAGE_REPLACED":
                // Nothing is posted when master sync is already on, so a normal update stays
                // silent.
                if (!ContentResolver.getMasterSyncAutomatically())
                {
                    // master-sync is disabled, tell the user
                    try
                    {
                        Notification notification = AttendeeWriter.createNotification(context,
                                PreferenceResources.MASTER_SYNC_DISABLED, new ReminderEntity(context));

                        NotificationHelper.from(context)
                                .notify(NOTIFICATION_ID_MASTER_SYNC, notification);
                    } 
                    catch (IOException | XmlPullParserException | ResourceException e)
                    { 
                        // Don't spam the log.
                    }
                }
                break;
            case "org.dmfs.android.ENABLE_MASTER_SYNC":
                // The setting is switched on before the notification is built, so it changes even
                // if building the confirmation fails.
                ContentResolver.setMasterSyncAutomatically(true);
                try
                {
                    Notification notification = AttendeeWriter.createNotification(context,
                            PreferenceResources.MASTER_SYNC_ENABLED, new ReminderEntity(context));

                    NotificationHelper.from(context)
                            .notify(NOTIFICATION_ID_MASTER_SYNC, notification);
                } catch (IOException | XmlPullParserException | ResourceException e)
                { 
                    // Don't spam the log.
                }
                break;
        }
    }
}
