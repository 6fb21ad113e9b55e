/*
 * Checks that a package-replaced broadcast, sent while master sync is off, posts one notification
 * titled as master-sync-disabled. It then checks that sending that notification's content intent
 * switches master sync on and leaves one notification, titled master-sync-enabled. The main looper
 * is idled after the broadcast and after the send, so receivers run before the assertions.
 */
package triggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;

import com.taltevel.auerswald.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class AppUpdatedTest
{
	@Test
	public void updateWithMasterSyncOffOffersToSwitchItOn() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		// Master sync switched off is the condition under which the update notice is expected.
		ContentResolver.setMasterSyncAutomatically(false);

		// Setting the package limits the broadcast to this app, as the system does for
		// MY_PACKAGE_REPLACED.
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
		ShadowLooper.idleMainLooper();

		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		Notification notice = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.master_sync_disabled_title), shadowOf(notice).getContentTitle().toString());

		// tapping it switches master sync on and confirms
		notice.contentIntent.send();
		ShadowLooper.idleMainLooper();

		assertTrue(ContentResolver.getMasterSyncAutomatically());
		// Still one notification, so the first one does not remain beside the confirmation.
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		assertEquals(app.getString(R.string.master_sync_enabled_title),
			shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle().toString());
	}
}
