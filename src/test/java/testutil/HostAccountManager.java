package testutil;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;


/**
 * Android's account manager where Robolectric's differs: Android keeps user data with null values (as null), where Robolectric's fails on
 * them, so they are left out (reading them gives null either way); and Android calls an account listener on its handler (the main thread's
 * without one), where Robolectric's calls it at once on the caller's thread.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager
{
	private final Map<OnAccountsUpdateListener, OnAccountsUpdateListener> posting = new HashMap<OnAccountsUpdateListener, OnAccountsUpdateListener>();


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


	@Implementation
	@Override
	protected void addOnAccountsUpdatedListener(final OnAccountsUpdateListener listener, Handler handler, boolean updateImmediately)
	{
		final Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
		OnAccountsUpdateListener onHandler = accounts -> target.post(() -> listener.onAccountsUpdated(accounts));
		posting.put(listener, onHandler);
		super.addOnAccountsUpdatedListener(onHandler, handler, updateImmediately);
	}


	@Implementation
	@Override
	protected void removeOnAccountsUpdatedListener(OnAccountsUpdateListener listener)
	{
		OnAccountsUpdateListener onHandler = posting.remove(listener);
		super.removeOnAccountsUpdatedListener(onHandler != null ? onHandler : listener);
	}
}
