/*
 * Checks the bug notification builder in two cases. show() posts one notification on the
 * sync_errors channel, and its content intent opens a screen showing the given message followed by
 * app details. If the default preferences hold a disable flag for the notification's signature,
 * show() returns false and posts nothing.
 */
package triggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.taltevel.auerswald.R;

import org.dmfs.bugNotifications.BugNotification;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class BugNotificationTest
{
	@Test
	public void bugNotificationIsPostedOnSyncErrorsChannelAndOpensItsMessage()
	{
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager manager = app.getSystemService(NotificationManager.class);

		assertTrue(new BugNotification.Builder(app).setMessage("not syncing - invalid device").show());

		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("sync_errors", notification.getChannelId());
		assertEquals(app.getString(R.string.bug_notification_text), shadowOf(notification).getContentText().toString());

		// tapping it shows the message
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		// Builds the notification's activity from its saved intent, as a tap would start it.
		BugNotification dialog = Robolectric.buildActivity(BugNotification.class, tap).setup().get();
		String shown = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
		// The shown text must begin with the message, a blank line, then an App line with the
		// package name; only this prefix is checked.
		assertTrue(shown, shown.startsWith("not syncing - invalid device\n\nApp: " + app.getPackageName()));
	}


	@Test
	public void disabledSignatureSuppressesNotification()
	{
		Application app = RuntimeEnvironment.getApplication();
		// Writes to the default preferences file, named package plus _preferences, the key
		// bug_notification_signature_disable: followed by the signature. commit writes
		// synchronously, so show() sees the flag.
		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
			.putBoolean("bug_notification_signature_disable:sig", true).commit();

		assertFalse(new BugNotification.Builder(app).setMessage("x").setSignature("sig").show());
		assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
	}
}
