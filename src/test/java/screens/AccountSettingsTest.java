/*
 * Opens the app's settings screens the way Android would: an action within the app's package must
 * resolve to exactly one activity, which Robolectric then starts. The tests drive preferences
 * through each preference's own listener. Each account is created in the AccountManager with
 * periodic sync on and a one-hour interval in milliseconds. The tests check four things. A picked
 * sync interval reaches both the account data and the framework's periodic sync. The read-only
 * switch is stored in the account and disables the conflict policy. A screen opened without an
 * account changes nothing. The app settings screen leads to an account's collections and to the
 * log settings.
 */
package screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import org.dmfs.android.authorityservices.AuthoritiesViewActivity;
import org.dmfs.draterix.lib.DebugPreferenceEditor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;


/**
 * The account settings screens, started from the actions that open them.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest
{
	private final static String TYPE = "org.dmfs.caldav.account";


	/**
	 * Adds the account with user data PERIODICSYNC "true" and SYNCINTERVAL "3600000" (one hour in
	 * milliseconds), the state the settings screens load.
	 */
	private Account account(String name)
	{
		Account account = new Account(name, TYPE);
		AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
		am.addAccountExplicitly(account, "secret", null);
		am.setUserData(account, "PERIODICSYNC", "true");
		am.setUserData(account, "SYNCINTERVAL", "3600000");
		return account;
	}


	/**
	 * Resolves the action within the app's own package and requires exactly one match, so a second
	 * activity claiming the action fails the test; the account extra is added only when an account
	 * is given.
	 */
	private ActivityController<? extends PreferenceActivity> start(String action, Account account)
	{
		Intent intent = new Intent(action).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		if (account != null)
		{
			intent.putExtra("account", account);
		}
		List<ResolveInfo> resolved = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
		assertEquals(1, resolved.size());
		try
		{
			@SuppressWarnings("unchecked")
			Class<? extends PreferenceActivity> screen = (Class<? extends PreferenceActivity>) Class.forName(resolved.get(0).activityInfo.name);
			return Robolectric.buildActivity(screen, intent).setup();
		}
		catch (ClassNotFoundException e)
		{
			// A resolved activity whose class cannot be loaded is turned into a test failure.
			throw new AssertionError(e);
		}
	}


	/**
	 * What the list does when the user picks a value.
	 */
	@SuppressWarnings("deprecation")
	private static void choose(ListPreference list, String value)
	{
		// setValue runs only when the listener accepts, as it would for a user's pick; a rejected
		// value leaves the stored one untouched.
		if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value))
		{
			list.setValue(value);
		}
	}


	@SuppressWarnings("deprecation")
	@Test
	public void changingTheSyncIntervalSetsThePeriodicSync()
	{
		Account account = account("cal@example.com");
		ActivityController<? extends PreferenceActivity> screen = start("org.dmfs.caldav.sync.ACCOUNT_SETTINGS", account);

		// 900000 ms is fifteen minutes.
		choose((ListPreference) screen.get().findPreference("syncinterval"), "900000");
		// The screen goes through pause, stop and destroy before the checks, so values written at
		// any of those steps are seen.
		screen.pause().stop().destroy();

		// The interval is stored in milliseconds, exactly as picked.
		assertEquals("900000", AccountManager.get(screen.get()).getUserData(account, "SYNCINTERVAL"));
		List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, "com.android.calendar");
		// Exactly one periodic sync is expected for the calendar authority.
		assertEquals(1, syncs.size());
		// the sync framework counts in seconds
		assertEquals(900, syncs.get(0).period);
	}


	@SuppressWarnings("deprecation")
	@Test
	public void readOnlyIsStoredInTheAccount()
	{
		Account account = account("contacts@example.com");
		// an account made without a sync interval
		AccountManager.get(RuntimeEnvironment.getApplication()).setUserData(account, "SYNCINTERVAL", null);
		// This is a different action from the calendar one; it opens the screen holding read_only
		// and conflict_policy.
		ActivityController<? extends PreferenceActivity> screen = start("org.dmfs.android.ACCOUNT_SETTINGS", account);

		CheckBoxPreference readOnly = (CheckBoxPreference) screen.get().findPreference("read_only");
		// A fresh account starts writable, because RO was never set.
		assertFalse(readOnly.isChecked());
		// This is the same accept-then-set step as choose, applied to a checkbox.
		if (readOnly.getOnPreferenceChangeListener().onPreferenceChange(readOnly, true))
		{
			readOnly.setChecked(true);
		}
		// a read-only account has no conflicts to settle
		assertFalse(screen.get().findPreference("conflict_policy").isEnabled());
		screen.pause().stop().destroy();

		// RO is stored as the string "true" and read back after the screen is destroyed.
		assertEquals("true", AccountManager.get(screen.get()).getUserData(account, "RO"));
	}


	@SuppressWarnings("deprecation")
	@Test
	public void withoutAccountNothingIsLoadedOrSaved()
	{
		Account account = account("other@example.com");
		// Without an account extra the screen still builds its preferences, and its title carries
		// no account name, which the test checks by the absence of "@".
		ActivityController<? extends PreferenceActivity> screen = start("org.dmfs.caldav.sync.ACCOUNT_SETTINGS", null);
		assertNotNull(screen.get().findPreference("syncinterval"));
		assertFalse(String.valueOf(screen.get().getTitle()).contains("@"));

		// A value can still be picked; the checks below show that nothing reached the account
		// created above.
		choose((ListPreference) screen.get().findPreference("syncinterval"), "900000");
		screen.pause().stop().destroy();

		// There is no periodic sync, and the interval is still the hour set by account(), so the
		// pick was neither applied nor saved.
		assertTrue(ContentResolver.getPeriodicSyncs(account, "com.android.calendar").isEmpty());
		assertEquals("3600000", AccountManager.get(screen.get()).getUserData(account, "SYNCINTERVAL"));
	}


	@SuppressWarnings("deprecation")
	@Test
	public void appSettingsLeadToTheCollectionsAndTheLogSettings()
	{
		// Creates the only account the list shows, so its entry is at index 0.
		account("cal@example.com");
		// Android's app info opens the app's settings
		ActivityController<? extends PreferenceActivity> screen = start("android.intent.action.APPLICATION_PREFERENCES", null);

		// an account's entry opens its collections
		Preference entry = ((PreferenceGroup) screen.get().findPreference("account_list")).getPreference(0);
		assertEquals("cal@example.com", entry.getTitle().toString());
		// The click goes through the entry's own listener, and Robolectric records the started
		// activity instead of running it.
		entry.getOnPreferenceClickListener().onPreferenceClick(entry);
		assertEquals(AuthoritiesViewActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());

		// the log settings open from there
		Intent log = screen.get().findPreference("debug_options").getIntent();
		// The debug entry's intent must resolve to DebugPreferenceEditor, and building that
		// activity from the same intent must yield its log-to-file option.
		assertEquals(DebugPreferenceEditor.class.getName(), screen.get().getPackageManager().resolveActivity(log, 0).activityInfo.name);
		assertNotNull(Robolectric.buildActivity(DebugPreferenceEditor.class, log).setup().get().findPreference("debug_options_log_to_file"));
	}
}
