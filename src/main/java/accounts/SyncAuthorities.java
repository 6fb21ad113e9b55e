package accounts;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncAdapterType;

import java.util.ArrayList;
import java.util.List;


/**
 * The authorities an account is synced with.
 */
public final class SyncAuthorities
{
	private SyncAuthorities()
	{
	}


	/**
	 * Returns the authorities of all sync adapters of the account's type that the account is syncable with.
	 *
	 * @param enabledOnly
	 *         Whether to return only authorities that have automatic sync switched on for the account.
	 */
	public static List<String> getAuthorities(Account account, boolean enabledOnly)
	{
		List<String> result = new ArrayList<>();
		for (SyncAdapterType type : ContentResolver.getSyncAdapterTypes())
		{
			if (!account.type.equals(type.accountType) || result.contains(type.authority))
			{
				continue;
			}
			if (ContentResolver.getIsSyncable(account, type.authority) <= 0)
			{
				continue;
			}
			if (enabledOnly && !ContentResolver.getSyncAutomatically(account, type.authority))
			{
				continue;
			}
			result.add(type.authority);
		}
		return result;
	}
}
