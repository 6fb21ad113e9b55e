package cleanup;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import sync.ItemFilter;

/**
 * The resources a sync leaves out (kept in shared preferences per authority and account), and the clean-up of those gone from the server.
 */
public class SyncCleanup implements ItemFilter
{
	private final SharedPreferences preferences;
	private final Set<String> removed = new HashSet<String>();


	public SyncCleanup(Context context, String prefix, String authority, Account account)
	{
		preferences = context.getSharedPreferences(prefix + authority + "_" + account.type + "_" + account.name, Context.MODE_PRIVATE);
	}


	@Override
	public boolean isExcluded(String url)
	{
		return preferences.contains(url);
	}


	@Override
	public void ignore(String url)
	{
		preferences.edit().putBoolean(url, true).apply();
	}


	@Override
	public void markRemoved(String url)
	{
		removed.add(url);
	}


	/**
	 * Forgets the excluded resources that are gone from the server.
	 */
	public void execute()
	{
		if (removed.isEmpty())
		{
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		for (String url : removed)
		{
			editor.remove(url);
		}
		editor.apply();
		removed.clear();
	}
}
