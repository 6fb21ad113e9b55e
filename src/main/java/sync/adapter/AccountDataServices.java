package sync.adapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.text.TextUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import certconfig.CertificateConfig;
import model.AccountInfo;

/**
 * The services of an account as its own settings (the account manager's user data) describe them, for when no account service answers: the
 * same servers the legacy account service lists ("com.taltevel.authenticate" at URL, "caldav" at HOST, "draterix" at URL), each one only if
 * its setting is there.
 */
final class AccountDataServices implements Iterable<AccountInfo>
{
	private final static String[][] SERVERS = { { "com.taltevel.authenticate", "URL" }, { "caldav", "HOST" }, { "draterix", "URL" } };

	private final AccountManager accountManager;
	private final Account account;


	AccountDataServices(AccountManager accountManager, Account account)
	{
		this.accountManager = accountManager;
		this.account = account;
	}


	@Override
	public Iterator<AccountInfo> iterator()
	{
		List<AccountInfo> services = new ArrayList<AccountInfo>(SERVERS.length);
		for (final String[] server : SERVERS)
		{
			final String url = accountManager.getUserData(account, server[1]);
			if (TextUtils.isEmpty(url))
			{
				continue;
			}
			services.add(new AccountInfo()
			{
				@Override
				public String getKey()
				{
					return server[0];
				}


				@Override
				public URI getUri()
				{
					return URI.create(url);
				}


				@Override
				public CertificateConfig getCertificateConfig()
				{
					// the app's own trust store
					return null;
				}
			});
		}
		return services.iterator();
	}
}
