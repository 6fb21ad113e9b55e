package sync.adapter;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.pm.ProviderInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells which content authorities an account syncs.
 */
public final class AccountUtils
{
	private AccountUtils()
	{
	}


	/**
	 * Returns the authorities that have a sync adapter for the account's type.
	 *
	 * @param syncableOnly
	 *            Only those the account is syncable for.
	 * @param autoSyncOnly
	 *            Only those the account syncs automatically.
	 */
	public static List<String> getAuthorities(Account account, boolean syncableOnly, boolean autoSyncOnly)
	{
		List<String> result = new ArrayList<String>();
		for (SyncAdapterType type : ContentResolver.getSyncAdapterTypes())
		{
			if (!account.type.equals(type.accountType) || result.contains(type.authority))
			{
				continue;
			}
			if (syncableOnly && ContentResolver.getIsSyncable(account, type.authority) <= 0)
			{
				continue;
			}
			if (autoSyncOnly && !ContentResolver.getSyncAutomatically(account, type.authority))
			{
				continue;
			}
			result.add(type.authority);
		}
		return result;
	}


	/**
	 * Returns the label of the content provider of the authority, or null if there is no such provider.
	 */
	public static String getAuthorityLabel(Context context, String authority)
	{
		ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, 0);
		if (info == null)
		{
			return null;
		}
		CharSequence label = info.loadLabel(context.getPackageManager());
		return label == null ? null : label.toString();
	}
}
