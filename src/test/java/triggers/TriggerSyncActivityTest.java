/*
 * Starts the trigger-sync activity with the sync action, an account and the show-toast extra. It
 * checks that a forced sync is requested only for authorities whose adapter matches the account
 * type and that are syncable for the account. It also checks the toast naming the account and that
 * the activity is finishing right after create.
 */
package triggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncAdapterType;

import org.robolectric.RuntimeEnvironment;

import com.taltevel.auerswald.R;

import org.dmfs.android.syncutils.TriggerSyncActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class TriggerSyncActivityTest
{
	@Test
	public void syncIntentRequestsSyncOfTheAccountsAuthoritiesAndShowsToast()
	{
		Application app = RuntimeEnvironment.getApplication();
		String type = app.getString(R.string.account_type);
		Account account = new Account("user@example.org", type);
		// Two adapters serve the app's account type and one serves another type, so the contacts
		// authority is matched both with and without the account's type.
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
			new SyncAdapterType("com.android.calendar", type, true, true),
			new SyncAdapterType("com.android.contacts", type, true, true),
			new SyncAdapterType("com.android.contacts", "other.type", true, true) });
		// Calendar is syncable (1) and contacts is not (0), so only calendar should get a request.
		ContentResolver.setIsSyncable(account, "com.android.calendar", 1);
		ContentResolver.setIsSyncable(account, "com.android.contacts", 0);

		Intent intent = new Intent("android.intent.action.SYNC").setClass(app, TriggerSyncActivity.class);
		intent.putExtra("account", account);
		intent.putExtra("org.dmfs.SHOW_TOAST", true);
		// Only create() runs, so the request, the toast and the finish must all happen during it.
		ActivityController<TriggerSyncActivity> controller = Robolectric.buildActivity(TriggerSyncActivity.class, intent).create();

		ShadowContentResolver.Status calendar = ShadowContentResolver.getStatus(account, "com.android.calendar");
		assertEquals(1, calendar.syncRequests);
		assertTrue(calendar.syncExtras.getBoolean("force"));
		// The account extra used to start the activity must not be copied into the sync extras.
		assertTrue(!calendar.syncExtras.containsKey("account"));
		ShadowContentResolver.Status contacts = ShadowContentResolver.getStatus(account, "com.android.contacts");
		assertEquals(0, contacts == null ? 0 : contacts.syncRequests);
		assertEquals("Sync of user@example.org requested", ShadowToast.getTextOfLatestToast());
		assertTrue(controller.get().isFinishing());
	}
}
