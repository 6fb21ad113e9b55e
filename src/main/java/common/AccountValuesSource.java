package common;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;

import legacy.LegacyAccountData;

/**
 * Gives the address book values of an account, from which an address book of that account is created.
 */
public interface AccountValuesSource extends LegacyAccountData
{
	/**
	 * The values of the given account, or <code>null</code> if there are none.
	 */
	ContentValues accountValues(Context context, Account account);


	@Override
	default ContentValues load(Context context, Account account)
	{
		return accountValues(context, account);
	}
}
