package org.dmfs.draterix;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import logging.Logger;

import org.dmfs.android.authorityservices.AuthoritiesViewActivity;
import org.dmfs.android.preferences.SettingsPreference;

import resources.IconResources;
import app.ids.main.LayoutRes;
import app.ids.main.PreferenceResources;
import res.StringResources;

/**
 * Settings activity for setting global options like date format.
 * 
 */
@SuppressWarnings("deprecation")
public class GlobalSettingsEditor extends PreferenceActivity implements OnAccountsUpdateListener
{
	private final static String TAG = "org.dmfs.draterix.GlobalSettingsEditor";

	/**
	 * Shows the chosen entry's label as summary. newValue must be one of the list's values, since
	 * findIndexOfValue returns -1 otherwise. Returning true lets the value be stored.
	 */
	private final static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener()
	{

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			if (preference instanceof ListPreference)
			{
				ListPreference listPref = (ListPreference) preference;

				listPref.setSummary(listPref.getEntries()[listPref.findIndexOfValue((String) newValue)]);
			}
			return true;
		}
	};

	/**
	 * Case-insensitive order by name. A null on either side compares as equal.
	 */
	private static final Comparator<Account> accountComparator = new Comparator<Account>()
	{
		@Override
		public int compare(Account object1, Account object2)
		{
			// stay safe and check for null
			if (object1 != null && object2 != null)
			{
				return object1.name.compareToIgnoreCase(object2.name);
			}
			return 0;
		}
	};

	private ListPreference dateFormatPreference;

	private PreferenceCategory accountCategory;

	private Account[] accounts;
	private String accountType;

	/**
	 * The click listener is connected to the account preferences. It opens the authorities view of the clicked account.
	 */
	private Preference.OnPreferenceClickListener accountClickListener = new Preference.OnPreferenceClickListener()
	{
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			// Rebuilt from the title, which updateAccountList sets to the account name.
			Account a = new Account(preference.getTitle().toString(), accountType);

			// launch authorities view for this account
			openAuthorities(a);

			return true;
		}
	};

	/**
	 * A click listener for the settings button attached to each account. This click will trigger the application settings of the corresponding account type
	 * for the clicked account.
	 */
	private SettingsPreference.OnSettingsClickListener settingsClickListener = new SettingsPreference.OnSettingsClickListener()
	{

		@Override
		public void onSettingsClick(SettingsPreference preference)
		{
			Account a = new Account(preference.getTitle().toString(), accountType);

			// If no activity in this package handles the action, startActivity throws and a toast
			// is shown instead.
			Intent i = new Intent("org.dmfs.android.ACCOUNT_SETTINGS");

			// restrict this to the current package
			i.setPackage(getPackageName());
			i.putExtra("account", a);

			try
			{
				startActivity(i);
			}
			catch (Exception e)
			{
				Logger.d(TAG, "could not launch activity " + i);
				Toast.makeText(GlobalSettingsEditor.this, StringResources.settingsLaunchFailed, Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(PreferenceResources.globalSettings);

		hasAccountSyncSettings();

		// get a reference to this app's account type id
		accountType = getString(StringResources.accountType);

		AccountManager accountMgr = AccountManager.get(this);
		// This snapshot is compared in onAccountsUpdated to detect the first account appearing.
		accounts = accountMgr.getAccountsByType(accountType);

		// disable the date format list preference on some manufacturers' devices
		dateFormatPreference = (ListPreference) findPreference("date_format");
		if (dateFormatPreference != null)
		{
			dateFormatPreference.setOnPreferenceChangeListener(summaryUpdater);
			// && binds tighter than ||: every Samsung device matches, HTC only above API level 16.
			if ("samsung".equalsIgnoreCase(Build.MANUFACTURER) || "htc".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT > 16)
			{
				dateFormatPreference.setEnabled(false);
				// Set before removal so the stored format is yyyy-MM-dd even though the user can
				// no longer change it.
				dateFormatPreference.setValue("yyyy-MM-dd");
				PreferenceGroup ppg = (PreferenceGroup) findPreference("global_options");
				if (ppg != null)
				{
					ppg.removePreference(dateFormatPreference);
				}
			}
			dateFormatPreference.setSummary(dateFormatPreference.getEntry());
		}

		updateAccountList(accounts);

		Preference createAccount = findPreference("create_account");
		if (createAccount != null)
		{
			createAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					addAccount();
					return true;
				}
			});
		}

		// watch for account modifications as soon as we're up.
		accountMgr.addOnAccountsUpdatedListener(this, null, false);

		// Null only on a fresh start, so the add-account flow is not shown again after a rotation
		// or recreate().
		if (savedInstanceState == null)
		{
			// if the account list is empty when the preferences are opened for the first time, show the add account activity immediately.
			if (AccountManager.get(this).getAccountsByType(accountType).length == 0)
			{
				addAccount();
			}
		}

	}

	/**
	 * Start the account manager's add account flow for this app's account type.
	 */
	private void addAccount()
	{
		AccountManager mgr = AccountManager.get(this);

		// Passing this activity lets the account manager launch the authenticator screen itself;
		// the result is seen only through onAccountsUpdated.
		mgr.addAccount(accountType, null, null, null, this, null, null);

	}

	private void openAuthorities(Account account)
	{
		Intent intent = new Intent(this, AuthoritiesViewActivity.class);
		intent.putExtra("account", account);
		startActivity(intent);
	}

	/**
	 * @return <code>true</code> if this OS version has an account settings activity
	 */
	private boolean hasAccountSyncSettings()
	{
		Intent intent = new Intent("android.settings.ACCOUNT_SYNC_SETTINGS");
		// Only activities that accept MATCH_DEFAULT_ONLY count.
		return getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
	}

	/**
	 * Update the account list. This will add a preference for each of the given accounts.
	 * 
	 * @param accounts
	 *            the accounts to list
	 */
	private void updateAccountList(Account[] accounts)
	{
		// The touchscreen check decides both the per-account settings widget and whether the
		// global account_settings entry is hidden.
		boolean useLayout = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);

		// Sorts the caller's array in place, so this.accounts is reordered too.
		Arrays.sort(accounts, accountComparator);

		PreferenceGroup root = (PreferenceGroup) findPreference("root");

		// remove existing account items
		accountCategory = (PreferenceCategory) findPreference("account_list");
		if (accountCategory != null)
		{
			// Old items are cleared so a refresh does not duplicate entries.
			accountCategory.removeAll();
		}

		for (Account a : accounts)
		{
			Resources r = getResources();

			SettingsPreference p = new SettingsPreference(this);
			p.setTitle(a.name);
			// Account names double as preference keys; names are unique within one account type.
			p.setKey(a.name);
			p.setOnPreferenceClickListener(accountClickListener);
			p.setListener(settingsClickListener);

			if (useLayout)
			{
				p.setWidgetLayoutResource(LayoutRes.widgetLayout);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				p.setIcon(IconResources.accountIcon);
			}
			accountCategory.addPreference(p);

		}
		// With no accounts every account-related entry is removed from root and never re-added
		// here; onAccountsUpdated rebuilds the screen when the first account appears.
		if (accounts.length == 0)
		{
			Preference pref = root.findPreference("account_settings");
			if (pref != null)
			{
				root.removePreference(pref);
			}
			pref = root.findPreference("account_delete");
			if (pref != null)
			{
				root.removePreference(pref);
			}
			pref = root.findPreference("account_import_contacts");
			if (pref != null)
			{
				root.removePreference(pref);
			}
			pref = root.findPreference("account_list");
			if (pref != null)
			{
				root.removePreference(pref);
			}
			if (accountCategory != null)
			{
				root.removePreference(accountCategory);
			}
			return;
		}
		// hide the application settings entry on touchscreen devices
		if (useLayout)
		{
			Preference appSettings = root.findPreference("account_settings");
			if (appSettings != null)
			{
				root.removePreference(appSettings);
			}
		}

	}

	@SuppressLint("NewApi")
	@Override
	public void onAccountsUpdated(Account[] accounts)
	{
		// The listener receives accounts of every type; only this app's type is kept.
		List<Account> filteredAccounts = new ArrayList<Account>(accounts.length);

		for (Account a : accounts)
		{
			if (TextUtils.equals(accountType, a.type))
			{
				// only consider accounts of our type
				filteredAccounts.add(a);
			}
		}

		Account[] acc = filteredAccounts.toArray(new Account[filteredAccounts.size()]);
		// Going from zero to some accounts needs a rebuilt screen, because the account entries
		// were removed from root while the list was empty.
		if (acc.length > 0 && this.accounts.length == 0)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				// this is a new account, now create the preference for it
				recreate();
			}
			else
			{
				// recreate() does not exist before Honeycomb, so the activity restarts itself with
				// its own intent.
				finish();
				startActivity(getIntent());
			}
		}
		else
		{
			// Any other change, including removal of the last account, refreshes the list in
			// place.
			this.accounts = acc;
			updateAccountList(this.accounts);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		AccountManager mgr = AccountManager.get(this);
		try
		{
			mgr.removeOnAccountsUpdatedListener(this);
		}
		catch (Exception e)
		{
			// ignore if the account update listener was already removed, or if it was never added
		}
	}
}
