package legacy;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;

/**
 * The address book values an account kept before address books had their own provider.
 */
public interface LegacyAccountData
{
	/**
	 * The stored values of the given account, or <code>null</code> if it has none.
	 */
	ContentValues load(Context context, Account account);
}
