package settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.apache.http.HttpHost;

import app.dav2.ProxyUtils;


/**
 * The HTTP proxy of an account: the one set up for the account ("http_proxy_host", <code>host:port</code>, empty for none), or the
 * system's.
 */
public final class ProxySettings
{
	private ProxySettings()
	{
	}


	public static HttpHost getProxy(Context context, Account account)
	{
		String proxy = account == null ? null : AccountManager.get(context).getUserData(account, "http_proxy_host");
		return ProxyUtils.getProxyOrDefault(context, proxy);
	}
}
