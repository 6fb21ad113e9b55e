package setup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;


/**
 * Android's account manager keeps user data with null values (as null); Robolectric's fails on them. This shadow leaves them out, as reading
 * them gives null either way.
 */
@Implements(AccountManager.class)
public class NullTolerantAccountManager extends ShadowAccountManager
{
	@Implementation
	@Override
	protected boolean addAccountExplicitly(Account account, String password, Bundle userdata)
	{
		Bundle values = null;
		if (userdata != null)
		{
			values = new Bundle();
			for (String key : userdata.keySet())
			{
				Object value = userdata.get(key);
				if (value != null)
				{
					values.putString(key, value.toString());
				}
			}
		}
		return super.addAccountExplicitly(account, password, values);
	}
}
