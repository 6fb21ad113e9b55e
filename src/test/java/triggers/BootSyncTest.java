/*
 * Exercises the app's sync triggers: the boot broadcast, the auto-sync alarm receiver, and a
 * service that reacts to the screen turning on. The first test follows boot to one repeating
 * alarm, then fires it and checks the calendar sync requests it causes. The others check three
 * cases: an account with a framework periodic sync gets no request, boot sets no alarm without a
 * periodic account, and the screen-on receiver requests one sync. Requests are read from
 * Robolectric's recorded content-resolver status, since nothing here runs the syncs.
 */
package triggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.taltevel.auerswald.R;

import org.dmfs.caldav.lib.OnDisplayReceiver;
import org.dmfs.caldav.syncadapter.AutoSyncBroadcastReceiver;
import org.dmfs.caldav.syncadapter.SyncTriggerHelperService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class BootSyncTest
{
	private static final String CALENDAR = "com.android.calendar";


	@Test
	public void bootSetsAlarmWhoseReceiverRequestsAutoSync() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		String type = app.getString(R.string.account_type);
		Account periodic = new Account("periodic@example.org", type);
		Account plain = new Account("plain@example.org", type);
		AccountManager am = AccountManager.get(app);
		// Only periodic gets the PERIODICSYNC flag and an interval of 3600000 ms (one hour) in its
		// user data; plain gets neither, yet both have auto sync on for the calendar.
		shadowOf(am).addAccount(periodic);
		shadowOf(am).addAccount(plain);
		am.setUserData(periodic, "PERIODICSYNC", "true");
		am.setUserData(periodic, "SYNCINTERVAL", "3600000");
		ContentResolver.setSyncAutomatically(periodic, CALENDAR, true);
		ContentResolver.setSyncAutomatically(plain, CALENDAR, true);

		// the system announces the boot; the manifest's receiver sets the alarm
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
		// One alarm for two accounts, and its repeat interval is the 3600000 ms taken from
		// periodic's SYNCINTERVAL.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(3600000L, alarm.getIntervalMs());
		// The alarm's pending intent must target the auto-sync receiver, which the next step
		// fires.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AutoSyncBroadcastReceiver.class.getName(), fired.getComponent().getClassName());

		// the alarm goes off: every account with auto sync and no periodic sync of its own is synced
		alarm.operation.send();
		ShadowLooper.idleMainLooper();

		assertNotNull(ShadowContentResolver.getStatus(periodic, CALENDAR));
		// Each account gets one request: periodic has only the user-data flag and no framework
		// periodic sync, so it is not skipped. The plain account's request carries
		// REQUESTAUTOSYNC.
		assertEquals(1, ShadowContentResolver.getStatus(periodic, CALENDAR).syncRequests);
		assertEquals(1, ShadowContentResolver.getStatus(plain, CALENDAR).syncRequests);
		assertEquals(true, ShadowContentResolver.getStatus(plain, CALENDAR).syncExtras.getBoolean("REQUESTAUTOSYNC"));
	}


	@Test
	public void autoSyncSkipsAccountsWithPeriodicSync()
	{
		Application app = RuntimeEnvironment.getApplication();
		Account account = new Account("own@example.org", app.getString(R.string.account_type));
		shadowOf(AccountManager.get(app)).addAccount(account);
		ContentResolver.setSyncAutomatically(account, CALENDAR, true);
		// A framework periodic sync of 3600 seconds is what this test expects the receiver to skip
		// on.
		ContentResolver.addPeriodicSync(account, CALENDAR, new android.os.Bundle(), 3600);

		// The receiver is called directly, with no alarm, so only its own account filtering is
		// tested.
		new AutoSyncBroadcastReceiver().onReceive(app, new Intent(app, AutoSyncBroadcastReceiver.class));

		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, CALENDAR);
		// A null status means no request was ever recorded, which counts as zero.
		assertEquals(0, status == null ? 0 : status.syncRequests);
	}


	@Test
	public void bootWithoutPeriodicAccountsSetsNoAlarm()
	{
		Application app = RuntimeEnvironment.getApplication();
		// The account has no PERIODICSYNC user data, so there is no interval for boot to schedule.
		shadowOf(AccountManager.get(app)).addAccount(new Account("x@example.org", app.getString(R.string.account_type)));

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();

		// peekNextScheduledAlarm returns null when nothing is scheduled.
		assertNull(shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
	}


	@Test
	public void helperServiceSyncsOnScreenOn() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Account account = new Account("screen@example.org", app.getString(R.string.account_type));
		AccountManager am = AccountManager.get(app);
		shadowOf(am).addAccount(account);
		am.setUserData(account, "sync_on_display_on", "true");
		ContentResolver.setSyncAutomatically(account, CALENDAR, true);

		// Creating and starting the service must register the screen-on receiver at run time;
		// startCommand passes no flags and start id 1.
		Robolectric.buildService(SyncTriggerHelperService.class).create().startCommand(0, 1);

		boolean registered = false;
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
		{
			// Only a registration pairing an OnDisplayReceiver with a filter for SCREEN_ON counts;
			// the |= keeps a match once found.
			registered |= wrapper.broadcastReceiver instanceof OnDisplayReceiver && wrapper.intentFilter.hasAction(Intent.ACTION_SCREEN_ON);
		}
		assertEquals(true, registered);

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper();
		// the receiver waits for the network on its own thread, then requests the sync
		for (int i = 0; i < 50 && ShadowContentResolver.getStatus(account, CALENDAR).syncRequests == 0; ++i)
		{
			// Polls at most 50 times at 100 ms, about five seconds, until the receiver's own
			// thread records the request.
			Thread.sleep(100);
		}
		// Exactly one request, not merely some.
		assertEquals(1, ShadowContentResolver.getStatus(account, CALENDAR).syncRequests);
	}
}
