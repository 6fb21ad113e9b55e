/*
 * Edits one account's sync settings, which are kept as strings in that account's AccountManager
 * user data. onCreate inflates the preference screen and looks up every preference by key. It then
 * takes the account from the intent extra "account", calls loadSettings to copy the stored values
 * into the widgets, and attaches one shared change listener that keeps the summaries current.
 * Nothing is written while the screen is open. onDestroy calls saveSettings, which writes every
 * present preference back, rebuilds the network-type bit mask and finally calls updateSyncWindows
 * to add or remove the periodic sync registrations.
 */
package org.dmfs.caldav.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import caldav.res.StringRes;
import caldav.res.StyleIds;

import sync.adapter.CalendarAccountHelper;

public class AccountPreferenceEditor extends PreferenceActivity
{
	private final static String TAG = "org.dmfs.caldav.sync.AccountPreferenceEditor";

	/**
	 * Taken from the intent extra "account". When it is null, loadSettings and saveSettings skip
	 * all work, so the screen shows only the layout defaults and any changes are dropped.
	 */
	private Account account;
	/**
	 * Set in onCreate before loadSettings runs, because loading and saving read and write through
	 * it.
	 */
	private AccountManager accountManager;

	/**
	 * Each preference field is null when the inflated screen has no preference with that key, so
	 * most uses check for null first. syncAuto and syncInterval are used without a check. The 3G,
	 * CDMA, GPRS and EDGE boxes are used only when the 4G box exists.
	 */
	private CheckBoxPreference readOnly;
	private CheckBoxPreference syncAuto;
	private CheckBoxPreference usePreemptiveAuth;
	private CheckBoxPreference fakeIosUserAgent;
	private CheckBoxPreference enforceDtend;

	private ListPreference syncInterval;
	private ListPreference syncRangePast;
	private ListPreference syncRangeFuture;
	private CheckBoxPreference longTermSync;
	private ListPreference longTermSyncInterval;
	private ListPreference longTermSyncRangePast;
	private ListPreference longTermSyncRangeFuture;
	private CheckBoxPreference syncEverythingRegular;
	private CheckBoxPreference syncEverythingLongTerm;
	private EditTextPreference socketTimeout;
	private CheckBoxPreference addAppleDefaultAlarms;
	private CheckBoxPreference syncAttendees;
	private CheckBoxPreference useCompatSyncMethod;
	private CheckBoxPreference reportBrokenEvents;
	private ListPreference backgroundData;
	private CheckBoxPreference syncOverCell;
	private CheckBoxPreference syncOver4g;
	private CheckBoxPreference syncOver3g;
	private CheckBoxPreference syncOverCdma;
	private CheckBoxPreference syncOverGprs;
	private CheckBoxPreference syncOverEdge;
	private CheckBoxPreference syncOverWlan;
	private CheckBoxPreference syncOverBluetooth;
	private CheckBoxPreference syncOverLan;
	private CheckBoxPreference syncOverWimax;
	private CheckBoxPreference syncOverOther;
	private CheckBoxPreference syncOnDisplayOn;
	private CheckBoxPreference syncColorAndName;
	private CheckBoxPreference enablePush;
	private CheckBoxPreference paranoidTls;

	/**
	 * Shared by every preference that gets a listener in onCreate. It always returns true, so the
	 * preference keeps the new value. Its only side effects are updating summaries, showing a
	 * warning and toggling another preference.
	 */
	private final Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener()
	{

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			if (ListPreference.class.isInstance(preference)) /* list settings */
			{
				ListPreference pref = (ListPreference) preference;
				// Shows the readable entry label that matches the new value, not the raw value
				// string.
				pref.setSummary(pref.getEntries()[pref.findIndexOfValue((String) newValue)]);
				if (pref == syncInterval)
				{
					try
					{
						// A value that does not parse as a long lands in the catch below and just
						// skips the warning; the change is still accepted.
						long syncInterval = Long.parseLong((String) newValue);
						// 10 * 60 * 1000 = 600000, ten minutes in milliseconds. A value of
						// "300000" raises the warning and "900000" does not. The dialog only
						// informs; it does not undo the choice.
						if (syncInterval < 10 * 60 * 1000)
						{
							AlertDialog.Builder ad = new AlertDialog.Builder(AccountPreferenceEditor.this);

							ad.setTitle(StringRes.sync_interval_warning_title);
							ad.setMessage(StringRes.sync_interval_warning_message);
							ad.setCancelable(true);

							ad.setNeutralButton(StringRes.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							});

							ad.setIcon(android.R.drawable.ic_dialog_alert);

							ad.show();

						}
					}
					catch (Exception e)
					{
						// ignore
					}
				}
			}
			else if (EditTextPreference.class.isInstance(preference)) /* string settings */
			{
				((EditTextPreference) preference).setSummary((String) newValue);
			}
			else if (CheckBoxPreference.class.isInstance(preference))
			{
				CheckBoxPreference pref = (CheckBoxPreference) preference;
				// Turning automatic sync off disables the long-term sync box. updateSyncWindows
				// checks isEnabled, so a disabled long-term box removes the long-term periodic
				// sync even while it stays checked.
				if (pref == syncAuto && longTermSync != null)
				{
					longTermSync.setEnabled((Boolean) newValue);
				}
			}

			return true;
		}
	};

	/**
	 * Copies each stored user-data value into its preference and skips preferences absent from the
	 * screen. Missing boolean keys read as unchecked. Missing or unknown list values fall back to
	 * a resource default through restoreListPreference.
	 */
	private void loadSettings()
	{
		if (account != null)
		{
			if (readOnly != null)
			{
				String readOnlySetting = accountManager.getUserData(account, "RO");
				readOnly.setChecked(Boolean.parseBoolean(readOnlySetting != null ? readOnlySetting : "false"));
			}

			if (socketTimeout != null)
			{
				String socketTimeoutSetting = accountManager.getUserData(account, "socket_timeout");
				// A null or empty stored value shows the default timeout string from resources.
				socketTimeout.setText(TextUtils.isEmpty(socketTimeoutSetting) ? getString(StringRes.default_socket_timeout) : socketTimeoutSetting);
			}

			accountManager.getUserData(account, "CONFLICTPOLICY");

			String periodicSyncSetting = accountManager.getUserData(account, "PERIODICSYNC");
			// syncAuto is not null-checked here, so the screen is expected to define "sync_auto".
			syncAuto.setChecked(Boolean.parseBoolean(periodicSyncSetting != null ? periodicSyncSetting : "false"));

			if (usePreemptiveAuth != null)
			{
				String usePreemptiveAuthSetting = accountManager.getUserData(account, "PREEMPTIVEAUTH");
				usePreemptiveAuth.setChecked(Boolean.parseBoolean(usePreemptiveAuthSetting != null ? usePreemptiveAuthSetting : "false"));
			}

			if (fakeIosUserAgent != null)
			{
				String fakeUserAgentSetting = accountManager.getUserData(account, "fake_user_agent");
				// Checked only when the stored agent equals this exact string. saveSettings stores
				// the same string when checked and an empty string otherwise, so the pair
				// round-trips.
				fakeIosUserAgent.setChecked(TextUtils.equals(fakeUserAgentSetting, "iOS/5.0.1 (9A405) dataaccessd/1.0"));
			}

			if (enforceDtend != null)
			{
				String enfoceDtendSetting = accountManager.getUserData(account, "enforce_dtend");
				enforceDtend.setChecked(Boolean.parseBoolean(enfoceDtendSetting != null ? enfoceDtendSetting : "false"));
			}

			if (useCompatSyncMethod != null)
			{
				String useCompatSyncMethodSetting = accountManager.getUserData(account, "use_compat_sync_method");
				useCompatSyncMethod.setChecked(Boolean.parseBoolean(useCompatSyncMethodSetting != null ? useCompatSyncMethodSetting : "false"));
			}

			if (reportBrokenEvents != null)
			{
				String reportBrokenEventsSetting = accountManager.getUserData(account, "report_broken_events");
				reportBrokenEvents.setChecked(Boolean.parseBoolean(reportBrokenEventsSetting != null ? reportBrokenEventsSetting : "false"));
			}

			if (addAppleDefaultAlarms != null)
			{
				String addAppleDefaultAlarmsSetting = accountManager.getUserData(account, "add_apple_default_alarm");
				addAppleDefaultAlarms.setChecked(Boolean.parseBoolean(addAppleDefaultAlarmsSetting != null ? addAppleDefaultAlarmsSetting : "false"));
			}

			if (syncEverythingRegular != null)
			{
				String syncEverythingRegularSetting = accountManager.getUserData(account, "sync_everything_regular");
				syncEverythingRegular.setChecked(Boolean.parseBoolean(syncEverythingRegularSetting != null ? syncEverythingRegularSetting : "false"));
			}

			if (syncEverythingLongTerm != null)
			{
				String syncEverythingLongTermSetting = accountManager.getUserData(account, "sync_everything_long_term");
				syncEverythingLongTerm.setChecked(Boolean.parseBoolean(syncEverythingLongTermSetting != null ? syncEverythingLongTermSetting : "false"));
			}

			if (syncColorAndName != null)
			{
				String syncColorAndNameSetting = accountManager.getUserData(account, "sync_color_and_name");
				// this is actually default = true
				syncColorAndName.setChecked(syncColorAndNameSetting == null ? true : Boolean.parseBoolean(syncColorAndNameSetting));
			}

			if (enablePush != null)
			{
				String enablePushSetting = accountManager.getUserData(account, "enable_push");
				enablePush.setChecked(Boolean.parseBoolean(enablePushSetting != null ? enablePushSetting : "false"));
			}

			if (syncAttendees != null)
			{
				String syncAttendeesSetting = accountManager.getUserData(account, "sync_attendees");
				// Boolean.parseBoolean(null) is false, so a missing key leaves the box unchecked.
				syncAttendees.setChecked(Boolean.parseBoolean(syncAttendeesSetting));
			}

			// Interval and range lists fall back to their resource defaults when the stored value
			// is not one of their entry values.
			restoreListPreference(syncInterval, "SYNCINTERVAL", StringRes.default_sync_interval);
			restoreListPreference(syncRangePast, "SYNCRANGEPAST", StringRes.default_sync_range_past);
			restoreListPreference(syncRangeFuture, "SYNCRANGEFUTURE", StringRes.default_sync_range_future);

			if (longTermSync != null)
			{
				String longTermSync = accountManager.getUserData(account, "long_term_sync");
				// The local String shadows the field, so the field is reached through this.
				this.longTermSync.setChecked(Boolean.parseBoolean(longTermSync));
			}

			restoreListPreference(longTermSyncRangeFuture, "long_term_sync_range_future", StringRes.default_long_term_sync_range_future);
			restoreListPreference(longTermSyncRangePast, "long_term_sync_range_past", StringRes.default_long_term_sync_range_past);
			restoreListPreference(longTermSyncInterval, "long_term_sync_interval", StringRes.default_long_term_sync_interval);
			if (backgroundData != null)
			{
				restoreListPreference(backgroundData, "HONOURBACKGROUNDDATA", StringRes.default_background_data);
			}

			// bit mask of the network types that may be used for syncing
			int dataServices = 0x800001FF;
			// Integer.parseInt throws NumberFormatException for a missing (null) or non-numeric
			// value. That leaves the default 0x800001FF, which is bits 0x01 through 0x100 plus the
			// sign bit, so every listed network type starts allowed.
			try
			{
				dataServices = Integer.parseInt(accountManager.getUserData(account, "DATASERVICES"));
			}
			catch (NumberFormatException e)
			{
				// ignore
			}
			if (syncOverCell != null)
			{
				// 0x37 = 0x01 | 0x02 | 0x04 | 0x10 | 0x20, the 3G, CDMA, GPRS, EDGE and 4G bits.
				// The combined cell box shows checked if any one of them is set. For example, a
				// mask of 0x08 (WLAN only) leaves it unchecked.
				syncOverCell.setChecked((dataServices & 0x37) != 0);
			}
			if (syncOver4g != null)
			{
				// The 3G, CDMA, GPRS and EDGE boxes are dereferenced under this 4G check, so all
				// five are expected to exist together.
				syncOver4g.setChecked((dataServices & 0x20) == 0x20);
				syncOver3g.setChecked((dataServices & 0x01) == 0x01);
				syncOverCdma.setChecked((dataServices & 0x02) == 0x02);
				syncOverGprs.setChecked((dataServices & 0x04) == 0x04);
				syncOverEdge.setChecked((dataServices & 0x10) == 0x10);
			}
			if (syncOverWlan != null)
			{
				syncOverWlan.setChecked((dataServices & 0x08) == 0x08);
			}
			if (syncOverBluetooth != null)
			{
				syncOverBluetooth.setChecked((dataServices & 0x40) == 0x40);
			}
			if (syncOverLan != null)
			{
				syncOverLan.setChecked((dataServices & 0x80) == 0x80);
			}
			if (syncOverWimax != null)
			{
				syncOverWimax.setChecked((dataServices & 0x100) == 0x100);
			}
			if (syncOverOther != null)
			{
				// 0x80000000 is the int sign bit, equal to Integer.MIN_VALUE, so this tests only
				// the top bit.
				syncOverOther.setChecked((dataServices & 0x80000000) == Integer.MIN_VALUE);
			}
			if (syncOnDisplayOn != null)
			{
				syncOnDisplayOn
						.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "sync_on_display_on")));
			}
			if (paranoidTls != null)
			{
				paranoidTls.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "paranoid_tls")));
			}
		}

	}

	/**
	 * Brings the periodic sync registrations in line with the checkboxes and is called only at the
	 * end of saveSettings. The regular window follows syncAuto and syncInterval. The long-term
	 * window, tagged sync_window=long_term and registered for the "com.android.calendar"
	 * authority, exists only when auto sync is on and the long-term box is both checked and
	 * enabled.
	 */
	private void updateSyncWindows()
	{

		Bundle extras = new Bundle();

		// set regular sync window
		extras.putString("sync_window", "regular");
		if (syncAuto.isChecked())
		{
			// Clears any registration tagged "regular" before adding one with empty extras, so
			// only the untagged one remains while auto sync is on.
			CalendarAccountHelper.removePeriodicSync(account, extras);
			CalendarAccountHelper.addPeriodicSync(account, Long.valueOf(syncInterval.getValue()), new Bundle());
		}
		else
		{
			// With auto sync off, both forms (untagged and tagged "regular") are removed, so no
			// regular periodic sync is left.
			CalendarAccountHelper.removePeriodicSync(account, new Bundle());
			CalendarAccountHelper.removePeriodicSync(account, extras);
		}

		// Empties the bundle so it can be reused for the long-term window carrying only the
		// long_term tag.
		extras.clear();

		// set long term sync window
		extras.putString("sync_window", "long_term");
		if (syncAuto.isChecked() && longTermSync != null && longTermSync.isChecked() && longTermSync.isEnabled())
		{
			CalendarAccountHelper.addPeriodicSyncForAuthority(account, Long.valueOf(longTermSyncInterval.getValue()), extras, "com.android.calendar");
		}
		else
		{
			CalendarAccountHelper.removePeriodicSyncForAuthority(account, extras, "com.android.calendar");
		}
	}

	/**
	 * Writes every preference present on the screen back as user data, with booleans as
	 * "true"/"false" strings. It then recomputes DATASERVICES and updates the sync registrations.
	 * It runs only from onDestroy and only when an account is set. Preferences missing from the
	 * screen leave their stored keys untouched.
	 */
	private void saveSettings()
	{
		if (account != null)
		{
			if (readOnly != null)
			{
				accountManager.setUserData(account, "RO", String.valueOf(readOnly.isChecked()));
			}

			// Written without a null check, since syncAuto is assumed present.
			accountManager.setUserData(account, "PERIODICSYNC", String.valueOf(syncAuto.isChecked()));

			if (syncOnDisplayOn != null)
			{
				accountManager.setUserData(account, "sync_on_display_on", String.valueOf(syncOnDisplayOn.isChecked()));
			}

			if (usePreemptiveAuth != null)
			{
				accountManager.setUserData(account, "PREEMPTIVEAUTH", String.valueOf(usePreemptiveAuth.isChecked()));
			}

			if (fakeIosUserAgent != null)
			{
				accountManager.setUserData(account, "fake_user_agent",
						fakeIosUserAgent.isChecked() ? "iOS/5.0.1 (9A405) dataaccessd/1.0" : "");
			}

			if (enforceDtend != null)
			{
				accountManager.setUserData(account, "enforce_dtend", Boolean.toString(enforceDtend.isChecked()));
			}

			if (useCompatSyncMethod != null)
			{
				accountManager.setUserData(account, "use_compat_sync_method", Boolean.toString(useCompatSyncMethod.isChecked()));
			}

			if (syncEverythingRegular != null)
			{
				accountManager.setUserData(account, "sync_everything_regular",
						Boolean.toString(syncEverythingRegular.isChecked()));
			}

			if (syncEverythingLongTerm != null)
			{
				accountManager
						.setUserData(account, "sync_everything_long_term", Boolean.toString(syncEverythingLongTerm.isChecked()));
			}

			if (reportBrokenEvents != null)
			{
				accountManager.setUserData(account, "report_broken_events", Boolean.toString(reportBrokenEvents.isChecked()));
			}

			if (addAppleDefaultAlarms != null)
			{
				accountManager.setUserData(account, "add_apple_default_alarm",
						Boolean.toString(addAppleDefaultAlarms.isChecked()));
			}

			if (syncColorAndName != null)
			{
				accountManager.setUserData(account, "sync_color_and_name", Boolean.toString(syncColorAndName.isChecked()));
			}

			if (syncAttendees != null)
			{
				accountManager.setUserData(account, "sync_attendees", Boolean.toString(syncAttendees.isChecked()));
			}

			if (socketTimeout != null)
			{
				// Stored as typed, with no number check. An empty text makes loadSettings show the
				// default again.
				accountManager.setUserData(account, "socket_timeout", socketTimeout.getText());
			}

			if (enablePush != null)
			{
				accountManager.setUserData(account, "enable_push", Boolean.toString(enablePush.isChecked()));
			}

			// bit mask of the network types that may be used for syncing
			int dataServices = 0x800001FF;
			// Starts from the stored mask so that bits with no checkbox on this screen keep their
			// saved state. The null or invalid fallback is the same as in loadSettings.
			try
			{
				dataServices = Integer.parseInt(accountManager.getUserData(account, "DATASERVICES"));
			}
			catch (NumberFormatException e)
			{
				// ignore
			}
			if (syncOverCell != null)
			{
				// The combined cell box sets or clears all five cellular bits at once.
				dataServices = (dataServices & ~0x37)
						| (syncOverCell.isChecked() ? 0x37 : 0);
			}
			if (syncOver4g != null)
			{
				// Applied after the cell box, so when both kinds of box exist, the per-type boxes
				// decide the final cellular bits.
				dataServices = (dataServices & ~0x37)
						| (syncOver4g.isChecked() ? 0x20 : 0)
						| (syncOver3g.isChecked() ? 0x01 : 0)
						| (syncOverCdma.isChecked() ? 0x02 : 0)
						| (syncOverGprs.isChecked() ? 0x04 : 0)
						| (syncOverEdge.isChecked() ? 0x10 : 0);
			}
			if (syncOverBluetooth != null)
			{
				dataServices = (dataServices & ~0x40)
						| (syncOverBluetooth.isChecked() ? 0x40 : 0);
			}
			if (syncOverWimax != null)
			{
				dataServices = (dataServices & ~0x100)
						| (syncOverWimax.isChecked() ? 0x100 : 0);
			}
			if (syncOverLan != null)
			{
				dataServices = (dataServices & ~0x80)
						| (syncOverLan.isChecked() ? 0x80 : 0);
			}
			if (syncOverOther != null)
			{
				// Masking with 0x7fffffff clears only the sign bit before setting it again from
				// the box.
				dataServices = (dataServices & 0x7fffffff)
						| (syncOverOther.isChecked() ? Integer.MIN_VALUE : 0);
			}
			if (syncOverWlan != null)
			{
				dataServices = (dataServices & ~0x08)
						| (syncOverWlan.isChecked() ? 0x08 : 0);
			}
			// For example, starting from 0x800001FF with every box checked except WLAN gives
			// 0x800001F7. That is stored as the signed decimal string "-2147483145", which
			// Integer.parseInt reads back unchanged.
			accountManager.setUserData(account, "DATASERVICES", String.valueOf(dataServices));

			if (syncRangePast != null)
			{
				accountManager.setUserData(account, "SYNCRANGEPAST", syncRangePast.getValue());
			}
			if (syncRangeFuture != null)
			{
				accountManager.setUserData(account, "SYNCRANGEFUTURE", syncRangeFuture.getValue());
			}
			// syncInterval is saved without a null check, like syncAuto.
			accountManager.setUserData(account, "SYNCINTERVAL", syncInterval.getValue());

			if (longTermSync != null)
			{
				accountManager.setUserData(account, "long_term_sync", String.valueOf(longTermSync.isChecked()));
			}

			if (longTermSyncRangePast != null)
			{
				accountManager.setUserData(account, "long_term_sync_range_past", longTermSyncRangePast.getValue());
			}
			if (longTermSyncRangeFuture != null)
			{
				accountManager.setUserData(account, "long_term_sync_range_future", longTermSyncRangeFuture.getValue());
			}
			if (longTermSyncInterval != null)
			{
				accountManager.setUserData(account, "long_term_sync_interval", longTermSyncInterval.getValue());
			}

			if (backgroundData != null)
			{
				accountManager.setUserData(account, "HONOURBACKGROUNDDATA", backgroundData.getValue());
			}
			if (paranoidTls != null)
			{
				accountManager.setUserData(account, "paranoid_tls", String.valueOf(paranoidTls.isChecked()));
			}
			// Runs last so the registrations follow the checkbox states that were just written.
			updateSyncWindows();

		}
	}

	/**
	 * Selects the stored value under key userdata when it is one of the list's entry values.
	 * Otherwise, including when the key is absent, it selects the string resource defaultResId. It
	 * does nothing for a null list, so callers can pass preferences missing from the screen.
	 */
	private void restoreListPreference(ListPreference list, String userdata, int defaultResId)
	{
		if (list == null)
		{
			return;
		}
		String value = accountManager.getUserData(account, userdata);
		if (list.findIndexOfValue(value) < 0)
		{
			value = getString(defaultResId);
		}
		list.setValue(value);
	}

	/**
	 * Order matters here. Preferences are looked up before loadSettings fills them, and summaries
	 * are set only after loadSettings, so they show the stored choices rather than the screen
	 * defaults.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(StyleIds.account_preferences);

		accountManager = AccountManager.get(this);

		readOnly = (CheckBoxPreference) findPreference("read_only");
		syncAuto = (CheckBoxPreference) findPreference("sync_auto");
		// Only syncAuto gets its listener before loading; the others are attached after
		// loadSettings below.
		if (syncAuto != null)
		{
			syncAuto.setOnPreferenceChangeListener(preferenceChangeListener);
		}
		usePreemptiveAuth = (CheckBoxPreference) findPreference("use_preemptive_authentication");
		fakeIosUserAgent = (CheckBoxPreference) findPreference("fake_ios_user_agent");

		syncInterval = (ListPreference) findPreference("syncinterval");

		syncRangePast = (ListPreference) findPreference("sync_range_past");
		syncRangeFuture = (ListPreference) findPreference("sync_range_future");
		longTermSync = (CheckBoxPreference) findPreference("long_term_sync");
		longTermSyncInterval = (ListPreference) findPreference("long_term_sync_interval");
		longTermSyncRangePast = (ListPreference) findPreference("long_term_sync_range_past");
		longTermSyncRangeFuture = (ListPreference) findPreference("long_term_sync_range_future");

		backgroundData = (ListPreference) findPreference("backgrounddata");
		syncOverCell = (CheckBoxPreference) findPreference("sync_over_cell");
		syncOver4g = (CheckBoxPreference) findPreference("sync_over_4G");
		syncOver3g = (CheckBoxPreference) findPreference("sync_over_3G");
		syncOverCdma = (CheckBoxPreference) findPreference("sync_over_CDMA");
		syncOverGprs = (CheckBoxPreference) findPreference("sync_over_GPRS");
		syncOverEdge = (CheckBoxPreference) findPreference("sync_over_EDGE");
		syncOverWlan = (CheckBoxPreference) findPreference("sync_over_WLAN");
		syncOverBluetooth = (CheckBoxPreference) findPreference("sync_over_BT");
		syncOverLan = (CheckBoxPreference) findPreference("sync_over_LAN");
		syncOverWimax = (CheckBoxPreference) findPreference("sync_over_WIMAX");
		syncOverOther = (CheckBoxPreference) findPreference("sync_over_other");
		syncEverythingRegular = (CheckBoxPreference) findPreference("sync_everything_regular");
		syncEverythingLongTerm = (CheckBoxPreference) findPreference("sync_everything_long_term");

		addAppleDefaultAlarms = (CheckBoxPreference) findPreference("add_apple_default_alarms");
		syncAttendees = (CheckBoxPreference) findPreference("sync_attendees");

		enforceDtend = (CheckBoxPreference) findPreference("enforce_dtend");

		reportBrokenEvents = (CheckBoxPreference) findPreference("report_broken_events");
		syncOnDisplayOn = (CheckBoxPreference) findPreference("sync_on_display_on");

		socketTimeout = (EditTextPreference) findPreference("socket_timeout");

		useCompatSyncMethod = (CheckBoxPreference) findPreference("use_compat_sync_method");
		syncColorAndName = (CheckBoxPreference) findPreference("sync_color_and_name");

		enablePush = (CheckBoxPreference) findPreference("enable_push");

		paranoidTls = (CheckBoxPreference) findPreference("paranoid_tls");

		account = getIntent().getParcelableExtra("account");
		if (account != null)
		{
			// The title is the settings title followed by a space and the account name.
			setTitle(getString(StringRes.account_settings_title) + " " + account.name);
		}

		// The push option is hidden unless the push_enabled resource reads "true" or the
		// "push_prefs" shared preferences (mode 0, private) have enable_push set.
		if (enablePush != null && !Boolean.parseBoolean(getString(StringRes.push_enabled))
				&& !getSharedPreferences("push_prefs", 0).getBoolean("enable_push", false))
		{
			// we don't want these settings - hide them
			PreferenceScreen advanced_options = (PreferenceScreen) findPreference("advanced_options");
			if (advanced_options != null)
			{
				advanced_options.removePreference(enablePush);
				// Nulling the field makes loadSettings and saveSettings skip enable_push, so its
				// stored value stays as it is. If there is no advanced_options screen, the box
				// stays and is handled normally.
				enablePush = null;
			}
		}

		loadSettings();

		if (socketTimeout != null)
		{
			socketTimeout.setOnPreferenceChangeListener(preferenceChangeListener);
			socketTimeout.setSummary(socketTimeout.getText());
		}
		if (readOnly != null)
		{
			readOnly.setOnPreferenceChangeListener(preferenceChangeListener);
		}
		// syncInterval is used without a null check, so the screen is expected to define
		// "syncinterval".
		syncInterval.setOnPreferenceChangeListener(preferenceChangeListener);
		syncInterval.setSummary(syncInterval.getEntry());
		if (syncRangePast != null)
		{
			syncRangePast.setOnPreferenceChangeListener(preferenceChangeListener);
			syncRangePast.setSummary(syncRangePast.getEntry());
		}
		if (syncRangeFuture != null)
		{
			syncRangeFuture.setOnPreferenceChangeListener(preferenceChangeListener);
			syncRangeFuture.setSummary(syncRangeFuture.getEntry());
		}

		if (longTermSyncInterval != null)
		{
			longTermSyncInterval.setOnPreferenceChangeListener(preferenceChangeListener);
			longTermSyncInterval.setSummary(longTermSyncInterval.getEntry());
		}

		if (longTermSyncRangePast != null)
		{
			longTermSyncRangePast.setOnPreferenceChangeListener(preferenceChangeListener);
			longTermSyncRangePast.setSummary(longTermSyncRangePast.getEntry());
		}

		if (longTermSyncRangeFuture != null)
		{
			longTermSyncRangeFuture.setOnPreferenceChangeListener(preferenceChangeListener);
			longTermSyncRangeFuture.setSummary(longTermSyncRangeFuture.getEntry());
		}

		if (backgroundData != null)
		{
			backgroundData.setOnPreferenceChangeListener(preferenceChangeListener);
			backgroundData.setSummary(backgroundData.getEntry());
		}
	}

	/**
	 * Saving here means settings reach AccountManager only when the activity is destroyed, not on
	 * each change.
	 */
	@Override
	public void onDestroy()
	{
		// save changes
		saveSettings();

		super.onDestroy();
	}
}
