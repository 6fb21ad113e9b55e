/*
 * Builds the account lists used to pick where contacts are copied from and to.
 * findMatchingAccounts counts raw contacts per account from the contacts provider. It then fills
 * in the icon and authenticator description of each account that has a contacts sync adapter.
 * getSyncableAccounts returns only accounts whose contacts sync adapter supports uploading. Both
 * drop the excluded account types and sort the result by label. A label comes from a fixed map of
 * account types to string resources, or else is the account name.
 */
package contacts.copy;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import resources.StringIds;

public class AccountLister {
	/**
	 * Stands for raw contacts whose account type is null or empty. buildRawContactInsert sets no
	 * account columns when this is the target.
	 */
	public static final Account LOCAL_ACCOUNT = new Account("local", "org.dmfs.DUMMY");

	/**
	 * Account types found here get a string-resource label. All other types use the account name
	 * as their label.
	 */
	private static final Map<String, Integer> labelResIds;
	static {
		Map<String, Integer> temp = new HashMap<String, Integer>();
		temp.put("com.htc.android.pcsc", StringIds.PHONE_ACCOUNT_LABEL);
		temp.put("vnd.sec.contact.phone", StringIds.PHONE_ACCOUNT_LABEL);

		labelResIds = Collections.unmodifiableMap(temp);
	}

	/**
	 * These account types are left out of every list that isExcluded filters.
	 */
	private static final List<String> excludedAccountTypes = Collections.unmodifiableList(Arrays.asList(new String[] { "com.whatsapp", "com.facebook.auth.login" }));

	private static AuthenticatorDescription findDescription(AuthenticatorDescription[] arr, String accountType) {
		// This is a linear scan that returns null when no authenticator has the type. The caller
		// then skips that sync adapter.
		for (AuthenticatorDescription e : arr)
			if (TextUtils.equals(accountType, e.type))
				return e;
		return null;
	}

	public static boolean isExcluded(AccountEntry a) {
		// A null entry, or one with a null account, never counts as excluded.
		return a != null && a.account != null && excludedAccountTypes.contains(a.account.type);
	}

	/**
	 * exclude is dereferenced for each entry that is not excluded, so it must be non-null whenever
	 * such raw contacts exist.
	 */
	public static ArrayList<AccountEntry> findMatchingAccounts(Context context, Account exclude, String... allowedAccountTypes) {
		ArrayList<AccountEntry> all = loadRawContactAccounts(context);
		ArrayList<AccountEntry> syncable = loadSyncableAccounts(context, false, allowedAccountTypes);
		ArrayList<AccountEntry> match = new ArrayList<AccountEntry>(20);

		// For each account that has raw contacts, the first syncable entry with an equal account
		// supplies the icon and description. An account with no syncable match is still kept, with
		// its icon and description cleared.
		for (AccountEntry a : all) {
			boolean found = false;
			for (AccountEntry s : syncable) {
				if (s.account.equals(a.account) && !isExcluded(a) && !exclude.equals(s.account)) {
					a.icon = s.icon;
					a.description = s.description;

					match.add(a);
					found = true;
					break;
				}
			}

			if (!found && !isExcluded(a) && !exclude.equals(a.account)) {
				a.icon = null;
				a.description = null;
				match.add(a);
			}
		}
		Collections.sort(match, AccountEntry.BY_LABEL);
		return match;
	}

	// load all accounts with raw contacts, LOCAL_ACCOUNT for raw contacts
	// without an account type
	private static ArrayList<AccountEntry> loadRawContactAccounts(Context context) {
		ArrayList<AccountEntry> result = new ArrayList<AccountEntry>(20);
		ContentResolver cr = context.getContentResolver();

		// Each row is one raw contact, so the counts below become raw contacts per account. The
		// grouping relies on equals, not on the sort order, and contains and indexOf scan the list
		// linearly.
		Cursor c = cr.query(RawContacts.CONTENT_URI, new String[] { RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME }, null, null, RawContacts.ACCOUNT_TYPE);

		while (c.moveToNext()) {

			String accountType = c.getString(0);
			String accountName = c.getString(1);
			// Every row with a null or empty type maps to LOCAL_ACCOUNT. Since equals compares
			// accounts, all such rows fold into one entry, whose count grows with each row.
			Account account = accountType == null || accountType.equals("") ? LOCAL_ACCOUNT : new Account(accountName, accountType);
			AccountEntry e = new AccountEntry(account, null, accountType);
			e.label = getAccountLabel(context, accountName, accountType);

			if (!result.contains(e)) {
				e.count = 1;
				result.add(e);
			} else
				result.get(result.indexOf(e)).count++;
		}
		c.close();
		return result;
	}

	// accounts provided by sync adapters that sync contacts
	private static ArrayList<AccountEntry> loadSyncableAccounts(Context context, boolean editable, String... allowedAccountTypes) {
		ArrayList<AccountEntry> result = new ArrayList<AccountEntry>(20);

		SyncAdapterType[] types = ContentResolver.getSyncAdapterTypes();

		AccountManager am = AccountManager.get(context);
		PackageManager pm = context.getPackageManager();

		AuthenticatorDescription[] descr = am.getAuthenticatorTypes();
		// Called with no varargs, the array is empty rather than null, so every type fails the
		// check below. Only an explicit null allows all types.
		List<String> allowed = allowedAccountTypes == null ? Collections.<String> emptyList() : Arrays.asList(allowedAccountTypes);
		for (SyncAdapterType type : types) {

			// Only sync adapters for the contacts authority count. When editable is true, the
			// adapter must also support uploading.
			if (!type.authority.equals(RawContacts.CONTENT_URI.getAuthority()))
				continue;
			if (editable && !type.supportsUploading())
				continue;
			if (allowedAccountTypes != null && !allowed.contains(type.accountType))
				continue;

			AuthenticatorDescription d = findDescription(descr, type.accountType);
			if (d == null)
				continue;
			Account[] as = am.getAccountsByType(d.type);

			for (Account account : as) {
				// getIsSyncable is 0 for not syncable and negative for unknown, and both are
				// skipped.
				if (ContentResolver.getIsSyncable(account, RawContacts.CONTENT_URI.getAuthority()) < 1)
					continue;
				// The icon is loaded from the authenticator's own package by its resource id.
				Drawable icon = pm.getDrawable(d.packageName, d.iconId, null);
				AccountEntry e = new AccountEntry(account, icon, type.accountType, d);
				e.label = getAccountLabel(context, account.name, account.type);
				result.add(e);
			}
		}
		return result;
	}

	// load all accounts that can be synced and accept new contacts
	public static ArrayList<AccountEntry> getSyncableAccounts(Context context, String... allowedAccountTypes) {
		// editable is true, so only accounts whose adapter can upload new contacts remain.
		ArrayList<AccountEntry> syncable = loadSyncableAccounts(context, true, allowedAccountTypes);

		for (Iterator<AccountEntry> it = syncable.iterator(); it.hasNext();) {
			AccountEntry a = it.next();
			// The iterator's remove lets entries be dropped while the list is being walked.
			if (isExcluded(a))
				it.remove();
		}
		Collections.sort(syncable, AccountEntry.BY_LABEL);
		return syncable;
	}

	public static String getAccountLabel(Context context, String accountName, String accountType) {
		final Map<String, Integer> labelResIds = AccountLister.labelResIds;
		// The label map wins over the name. For a raw contact with no account, the name may be
		// null.
		return labelResIds.containsKey(accountType) ? context.getString(labelResIds.get(accountType)) : accountName;
	}
}
