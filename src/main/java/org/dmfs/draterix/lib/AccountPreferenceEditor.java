/*
 * Lets the user view and change the settings of one account, stored as string user data through
 * AccountManager. onCreate inflates the preference layout, finds each preference by key, takes the
 * account from the intent, and loads the stored values into the widgets. It may then hide the push
 * option, and it attaches one shared change listener that keeps summaries current.
 * saveAccountSettings writes the widget values back in onDestroy. A changed sync interval also
 * requests a sync through CalendarAccountHelper. Preferences missing from the layout stay null,
 * and most load and save steps skip them.
 */
package org.dmfs.draterix.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import strings.AppStrings;
import sync.adapter.CalendarAccountHelper;

import app.ids.main.PreferenceResources;
import res.StringResources;

/**
 * Activity for the edit dialog in Settings
 *
 * This class is responsible for account specific settings.
 */
public class AccountPreferenceEditor extends PreferenceActivity
{
	private static final String TAG = "org.dmfs.draterix.sync.AccountPreferenceEditor";

	/**
	 * Each preference field is filled by key in onCreate and stays null when the inflated layout
	 * has no preference with that key, which is why most load and save steps test it before use.
	 */
	private CheckBoxPreference readOnlyPreference;
	private CheckBoxPreference strictReadOnlyPreference;
	private ListPreference conflictPolicyPreference;
	private CheckBoxPreference syncAutoPreference;
	private ListPreference syncIntervalPreference;
	private CheckBoxPreference syncOver4GPreference;
	private CheckBoxPreference syncOver3GPreference;
	private CheckBoxPreference syncOverCdmaPreference;
	private CheckBoxPreference syncOverGprsPreference;
	private CheckBoxPreference syncOverWlanPreference;
	private CheckBoxPreference syncOverEdgePreference;
	private CheckBoxPreference syncOverBtPreference;
	private CheckBoxPreference syncOverLanPreference;
	private CheckBoxPreference syncOverWimaxPreference;
	private CheckBoxPreference syncOverOtherPreference;
	private ListPreference backgroundDataPreference;
	private ListPreference groupTypePreference;
	private EditTextPreference socketTimeoutPreference;
	private ListPreference proxyTypePreference;
	private EditTextPreference proxyHostPreference;
	private CheckBoxPreference preemptiveAuthPreference;
	private CheckBoxPreference enablePushPreference;
	private CheckBoxPreference syncImPreference;
	private CheckBoxPreference syncPhoneticNamesPreference;
	private CheckBoxPreference syncRelationsPreference;
	private CheckBoxPreference paranoidTlsPreference;

	/**
	 * Both are set once in onCreate; account comes from the intent's "account" extra, and when it
	 * is absent loadAccountSettings and saveAccountSettings return at once, so nothing is read or
	 * written.
	 */
	private AccountManager accountManager;
	private Account account;

	/**
	 * This listener is called whenever a preference changed. It is used to update the summary of {@link ListPreference}s and {@link EditTextPreference}s
	 * and to handle the {@link CheckBoxPreference} that may disable the conflict policy preference.
	 */
	private final Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener()
	{

		/**
		 * This is called when a preference value changed.
		 */
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			// List preferences are a bit trickier.
			if (ListPreference.class.isInstance(preference))
			{
				// The new value is looked up among the entry values, and the entry at the same
				// index becomes the summary, so with entry values "0","1" and entries "Off","On",
				// choosing "1" shows "On" rather than the raw value.
				ListPreference lp = (ListPreference) preference;
				// set the summary to the entry with the selected value
				lp.setSummary(lp.getEntries()[lp.findIndexOfValue((String) newValue)]);
			}
			else if (EditTextPreference.class.isInstance(preference))
			{
				((EditTextPreference) preference).setSummary((String) newValue);
			}
			else if (CheckBoxPreference.class.isInstance(preference))
			{
				// Of the checkboxes, only the read-only one gets this listener in onCreate;
				// checking it disables the conflict policy choice and unchecking enables it,
				// matching the initial state set there.
				CheckBoxPreference cbp = (CheckBoxPreference) preference;
				if (cbp == readOnlyPreference)
				{
					// if the read only preference changed the conflict preference may need to be updated
					conflictPolicyPreference.setEnabled(!(Boolean) newValue);
				}
			}
			// Returning true accepts the change so the preference keeps the new value; the account
			// data itself is written only later, in saveAccountSettings.
			return true;
		}
	};

	/**
	 * Load the current settings of the account.
	 */
	private void loadAccountSettings()
	{
		// Without an account there is no user data to read, so the widgets are left as inflated.
		if (account == null)
		{
			return;
		}

		if (readOnlyPreference != null)
		{
			// getUserData gives null for a key never stored and parseBoolean(null) is false, so
			// unset flags load unchecked; the same holds for every checkbox loaded below.
			readOnlyPreference.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "RO")));
		}

		if (socketTimeoutPreference != null)
		{
			String timeout = accountManager.getUserData(account, "socket_timeout");
			// A missing or empty stored timeout shows the default from resources instead; on save
			// the shown text is written back, so the default then becomes stored data.
			socketTimeoutPreference.setText(TextUtils.isEmpty(timeout) ? getString(StringResources.defaultSocketTimeout) : timeout);
		}

		if (proxyHostPreference != null)
		{
			proxyHostPreference.setText(accountManager.getUserData(account, "http_proxy_host"));
			// The proxy type is loaded only inside the proxy host check, so it is loaded only when
			// the host preference is present.
			loadListPreference(proxyTypePreference, "proxy_type", StringResources.defaultProxyType);
		}

		if (strictReadOnlyPreference != null)
		{
			strictReadOnlyPreference.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "SRO")));
		}

		if (preemptiveAuthPreference != null)
		{
			preemptiveAuthPreference.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH")));
		}

		if (syncImPreference != null)
		{
			syncImPreference.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "sync_im")));
		}

		if (syncPhoneticNamesPreference != null)
		{
			syncPhoneticNamesPreference.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "sync_phonetic_names")));
		}

		if (syncRelationsPreference != null)
		{
			syncRelationsPreference.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "sync_relations")));
		}

		if (paranoidTlsPreference != null)
		{
			paranoidTlsPreference.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "paranoid_tls")));
		}

		// set up conflict policy setting
		String policyValue = accountManager.getUserData(account, "CONFLICTPOLICY");

		// findIndexOfValue returns -1 for null or for any value not among the entry values, so a
		// missing or unknown stored policy falls back to the default policy.
		if (conflictPolicyPreference != null)
		{
			// check if policyValue is a valid policy, otherwise use default
			if (conflictPolicyPreference.findIndexOfValue(policyValue) >= 0)
			{
				conflictPolicyPreference.setValue(policyValue);
			}
			else
			{
				conflictPolicyPreference.setValue(getString(StringResources.defaultConflictPolicy));
			}
		}

		// new group type
		String groupType = accountManager.getUserData(account, "group_type");
		if (groupTypePreference != null)
		{
			// A null group type means the account has none stored; the preference is then
			// disabled, and saveAccountSettings skips a disabled group type, so the key stays
			// unset. A stored but unknown value is replaced by the default.
			if (groupType != null)
			{
				if (groupTypePreference.findIndexOfValue(groupType) >= 0)
				{
					groupTypePreference.setValue(groupType);
				}
				else
				{
					groupTypePreference.setValue(getString(StringResources.defaultGroupType));
				}
			}
			else
			{
				// no group type stored for the account -> disable the group type preference
				groupTypePreference.setEnabled(false);
			}
		}

		// push support
		if (enablePushPreference != null)
		{
			enablePushPreference.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "enable_push")));
		}

		// sync interval setting
		if (syncAutoPreference != null)
		{
			syncAutoPreference.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "PERIODICSYNC")));
		}

		if (backgroundDataPreference != null)
		{
			loadListPreference(backgroundDataPreference, "HONOURBACKGROUNDDATA", StringResources.defaultBackgroundData);
		}

		// 511 is 1+2+4+...+256, so when DATASERVICES is missing (parseInt(null) throws
		// NumberFormatException) or not a number, the nine flags from 1 to 256 load checked and
		// the other-networks flag loads unchecked.
		if (syncOver4GPreference != null)
		{
			// bit mask of the allowed data services
			int dataServices = 511;
			try
			{
				dataServices = Integer.parseInt(accountManager.getUserData(account, "DATASERVICES"));
			}
			catch (NumberFormatException e)
			{
				// keep the default
			}
			syncOver4GPreference.setChecked((dataServices & 32) == 32);
			syncOver3GPreference.setChecked((dataServices & 1) == 1);
			syncOverCdmaPreference.setChecked((dataServices & 2) == 2);
			syncOverGprsPreference.setChecked((dataServices & 4) == 4);
			syncOverEdgePreference.setChecked((dataServices & 16) == 16);
			syncOverWlanPreference.setChecked((dataServices & 8) == 8);
			syncOverBtPreference.setChecked((dataServices & 64) == 64);
			syncOverLanPreference.setChecked((dataServices & 128) == 128);
			syncOverWimaxPreference.setChecked((dataServices & 256) == 256);
			// Integer.MIN_VALUE is the sign bit, so this flag is checked exactly when the stored
			// mask is negative.
			syncOverOtherPreference.setChecked((dataServices & Integer.MIN_VALUE) == Integer.MIN_VALUE);
		}

		// The stored interval is applied only above API level 7; on older levels the list keeps
		// its inflated value.
		if (syncIntervalPreference != null && Build.VERSION.SDK_INT > 7)
		{
			syncIntervalPreference.setValue(accountManager.getUserData(account, "SYNCINTERVAL"));
		}
	}

	/**
	 * Request a sync and, if automatic sync is enabled, add a periodic sync with the selected interval.
	 */
	private void requestSync()
	{
		// First requests a one-off sync for the address book authority, then adds a periodic sync
		// only while automatic sync is checked; Long.valueOf parses the interval list value, so
		// "3600" becomes 3600, and it needs numeric text.
		String authority = getString(AppStrings.addressbook_authority);
		CalendarAccountHelper.requestSyncForAuthority(account, Bundle.EMPTY, authority);
		if (syncAutoPreference.isChecked())
		{
			CalendarAccountHelper.addPeriodicSyncForAuthority(account, Long.valueOf(syncIntervalPreference.getValue()), Bundle.EMPTY, authority);
		}
	}

	/**
	 * Save the current settings of the account.
	 */
	private void saveAccountSettings()
	{
		if (account == null)
		{
			return;
		}

		if (readOnlyPreference != null)
		{
			accountManager.setUserData(account, "RO", String.valueOf(readOnlyPreference.isChecked()));
		}

		if (socketTimeoutPreference != null)
		{
			accountManager.setUserData(account, "socket_timeout", socketTimeoutPreference.getText());
		}

		if (proxyHostPreference != null)
		{
			accountManager.setUserData(account, "http_proxy_host", proxyHostPreference.getText());
		}

		if (proxyTypePreference != null)
		{
			accountManager.setUserData(account, "proxy_type", proxyTypePreference.getValue());
		}

		if (strictReadOnlyPreference != null)
		{
			accountManager.setUserData(account, "SRO", String.valueOf(strictReadOnlyPreference.isChecked()));
		}

		if (preemptiveAuthPreference != null)
		{
			accountManager.setUserData(account, "PREEMPTIVEAUTH", String.valueOf(preemptiveAuthPreference.isChecked()));
		}

		if (conflictPolicyPreference != null)
		{
			accountManager.setUserData(account, "CONFLICTPOLICY", conflictPolicyPreference.getValue());
		}

		// Disabled means no group type was stored at load time, so nothing is written here and the
		// key stays absent.
		if (groupTypePreference != null && groupTypePreference.isEnabled())
		{
			accountManager.setUserData(account, "group_type", groupTypePreference.getValue());
		}

		if (syncAutoPreference != null)
		{
			accountManager.setUserData(account, "PERIODICSYNC", String.valueOf(syncAutoPreference.isChecked()));
		}

		if (syncImPreference != null)
		{
			accountManager.setUserData(account, "sync_im", String.valueOf(syncImPreference.isChecked()));
		}

		if (syncPhoneticNamesPreference != null)
		{
			accountManager.setUserData(account, "sync_phonetic_names", String.valueOf(syncPhoneticNamesPreference.isChecked()));
		}

		if (syncRelationsPreference != null)
		{
			accountManager.setUserData(account, "sync_relations", String.valueOf(syncRelationsPreference.isChecked()));
		}

		if (syncOver4GPreference != null)
		{
			// The flags are distinct powers of two, so adding them equals OR-ing them. Example: 4G
			// and WLAN checked gives 32 + 8 = 40; checking other networks too adds
			// Integer.MIN_VALUE and stores -2147483608, which loadAccountSettings splits back into
			// the same three flags.
			int dataServices = (syncOver4GPreference.isChecked() ? 32 : 0) + (syncOver3GPreference.isChecked() ? 1 : 0) + (syncOverCdmaPreference.isChecked() ? 2 : 0) + (syncOverGprsPreference.isChecked() ? 4 : 0) + (syncOverEdgePreference.isChecked() ? 16 : 0) + (syncOverBtPreference.isChecked() ? 64 : 0) + (syncOverWimaxPreference.isChecked() ? 256 : 0) + (syncOverLanPreference.isChecked() ? 128 : 0) + (syncOverOtherPreference.isChecked() ? Integer.MIN_VALUE : 0) + (syncOverWlanPreference.isChecked() ? 8 : 0);
			accountManager.setUserData(account, "DATASERVICES", String.valueOf(dataServices));
		}

		if (enablePushPreference != null)
		{
			accountManager.setUserData(account, "enable_push", Boolean.toString(enablePushPreference.isChecked()));
		}

		if (backgroundDataPreference != null)
		{
			accountManager.setUserData(account, "HONOURBACKGROUNDDATA", backgroundDataPreference.getValue());
		}

		if (syncIntervalPreference != null)
		{
			// The new interval is compared with the stored one first (TextUtils.equals treats two
			// nulls as equal), so the sync request and periodic sync happen only when the interval
			// actually changed.
			if (!TextUtils.equals(syncIntervalPreference.getValue(), accountManager.getUserData(account, "SYNCINTERVAL")))
			{
				accountManager.setUserData(account, "SYNCINTERVAL", syncIntervalPreference.getValue());

				requestSync();
			}
		}

		if (paranoidTlsPreference != null)
		{
			accountManager.setUserData(account, "paranoid_tls", String.valueOf(paranoidTlsPreference.isChecked()));
		}
	}

	/**
	 * Load a preference value from account data. The value of <code>preference</code> gets set to the account data with key <code>key</code>
	 * 
	 * @param preference
	 *            The preference to be set.
	 * @param key
	 *            The key to load the value from.
	 * @param defaultValue
	 *            The string resource of the default value if key is not set.
	 */
	private void loadListPreference(final ListPreference preference, final String key, int defaultValue)
	{

		// A null or unknown stored value gives index -1, and the default resource string is set
		// instead; for example, a stored proxy type absent from the list's entry values is
		// replaced by the default type.
		String currentValue = accountManager.getUserData(account, key);
		// check if current value is a valid entry: assign default value if not or
		// if the value is null
		preference.setValue(preference.findIndexOfValue(currentValue) < 0 ? getString(defaultValue) : currentValue);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The preference tree must be inflated before findPreference, which returns null for keys
		// the tree lacks; the casts below assume each key holds the matching preference class.
		addPreferencesFromResource(PreferenceResources.accountPreferences);

		accountManager = AccountManager.get(this);
		// get all preferences
		readOnlyPreference = (CheckBoxPreference) findPreference("read_only");
		strictReadOnlyPreference = (CheckBoxPreference) findPreference("strict_read_only");
		conflictPolicyPreference = (ListPreference) findPreference("conflict_policy");
		syncAutoPreference = (CheckBoxPreference) findPreference("sync_auto");
		preemptiveAuthPreference = (CheckBoxPreference) findPreference("use_preemptive_authentication");
		syncIntervalPreference = (ListPreference) findPreference("syncinterval");

		syncOver4GPreference = (CheckBoxPreference) findPreference("sync_over_4G");
		syncOver3GPreference = (CheckBoxPreference) findPreference("sync_over_3G");
		syncOverCdmaPreference = (CheckBoxPreference) findPreference("sync_over_CDMA");
		syncOverGprsPreference = (CheckBoxPreference) findPreference("sync_over_GPRS");
		syncOverEdgePreference = (CheckBoxPreference) findPreference("sync_over_EDGE");
		syncOverWlanPreference = (CheckBoxPreference) findPreference("sync_over_WLAN");
		syncOverBtPreference = (CheckBoxPreference) findPreference("sync_over_BT");
		syncOverLanPreference = (CheckBoxPreference) findPreference("sync_over_LAN");
		syncOverWimaxPreference = (CheckBoxPreference) findPreference("sync_over_WIMAX");
		syncOverOtherPreference = (CheckBoxPreference) findPreference("sync_over_other");

		backgroundDataPreference = (ListPreference) findPreference("backgrounddata");
		groupTypePreference = (ListPreference) findPreference("new_group_group_type");
		socketTimeoutPreference = (EditTextPreference) findPreference("socket_timeout");
		proxyTypePreference = (ListPreference) findPreference("proxy_type");
		proxyHostPreference = (EditTextPreference) findPreference("http_proxy_host");
		enablePushPreference = (CheckBoxPreference) findPreference("enable_push");
		syncImPreference = (CheckBoxPreference) findPreference("sync_im");
		syncPhoneticNamesPreference = (CheckBoxPreference) findPreference("sync_phonetic_names");
		syncRelationsPreference = (CheckBoxPreference) findPreference("sync_relations");
		paranoidTlsPreference = (CheckBoxPreference) findPreference("paranoid_tls");

		// get the account
		account = getIntent().getParcelableExtra("account");
		// Without an account extra the title stays unchanged, and loading and saving do nothing.
		if (account != null)
		{
			setTitle(getString(StringResources.accountSettingsTitle) + " " + account.name);
		}

		// load the settings
		loadAccountSettings();

		// hide push option if necessary
		if (enablePushPreference != null)
		{
			// The push checkbox stays visible when the showPushOption resource reads true or when
			// the enable_push flag in the push_prefs shared preferences is set; otherwise it is
			// removed from the advanced screen.
			if (!Boolean.parseBoolean(getString(StringResources.showPushOption)))
			{
				// push is not enabled in the resources --> check the shared preferences for debug settings
				if (!getSharedPreferences("push_prefs", Context.MODE_PRIVATE).getBoolean("enable_push", false))
				{
					// debug settings not active either --> hide the preference
					PreferenceScreen advanced = (PreferenceScreen) findPreference("advanced_options");
					if (advanced != null)
					{
						advanced.removePreference(enablePushPreference);
						// Clearing the field makes saveAccountSettings skip the enable_push key,
						// so the stored value is kept while the option is hidden; if the advanced
						// screen is missing, the option stays visible.
						enablePushPreference = null;
					}
				}
			}
		}

		// set listeners and summary (where applicable)
		if (readOnlyPreference != null)
		{
			// Listeners and summaries are set after loadAccountSettings, so getEntry and getText
			// return the loaded values; from then on the listener keeps the summaries current.
			readOnlyPreference.setOnPreferenceChangeListener(changeListener);
		}
		if (proxyHostPreference != null)
		{
			proxyHostPreference.setOnPreferenceChangeListener(changeListener);
			proxyHostPreference.setSummary(proxyHostPreference.getText());
		}
		if (proxyTypePreference != null)
		{
			proxyTypePreference.setOnPreferenceChangeListener(changeListener);
			proxyTypePreference.setSummary(proxyTypePreference.getEntry());
		}
		if (socketTimeoutPreference != null)
		{
			socketTimeoutPreference.setOnPreferenceChangeListener(changeListener);
			socketTimeoutPreference.setSummary(socketTimeoutPreference.getText());
		}
		if (conflictPolicyPreference != null)
		{
			conflictPolicyPreference.setOnPreferenceChangeListener(changeListener);
			conflictPolicyPreference.setSummary(conflictPolicyPreference.getEntry());
			// The initial state matches the listener's rule: the conflict policy is disabled while
			// read only is checked.
			conflictPolicyPreference.setEnabled(!readOnlyPreference.isChecked());
		}
		if (syncIntervalPreference != null)
		{
			syncIntervalPreference.setOnPreferenceChangeListener(changeListener);
			syncIntervalPreference.setSummary(syncIntervalPreference.getEntry());
		}
		if (groupTypePreference != null)
		{
			groupTypePreference.setOnPreferenceChangeListener(changeListener);
			groupTypePreference.setSummary(groupTypePreference.getEntry());
		}
		if (backgroundDataPreference != null)
		{
			backgroundDataPreference.setOnPreferenceChangeListener(changeListener);
			backgroundDataPreference.setSummary(backgroundDataPreference.getEntry());
		}
	}

	@Override
	public void onDestroy()
	{
		// All settings are written back when the activity is destroyed, before the superclass
		// cleanup; changes made on screen reach the account only at this point.
		saveAccountSettings();
		super.onDestroy();
	}
}
