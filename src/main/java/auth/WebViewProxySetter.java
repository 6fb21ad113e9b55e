package auth;

import android.content.Context;
import android.webkit.WebView;

import org.apache.http.HttpHost;

/**
 * Routes the sign-in web view through the account's proxy.
 */
public final class WebViewProxySetter
{
	private WebViewProxySetter()
	{
	}


	/**
	 * Sets the process' http and https proxy properties (which the web view's network stack reads) to the given
	 * proxy, or clears them if the proxy is null.
	 */
	public static void apply(Context context, WebView webView, HttpHost proxy)
	{
		if (proxy == null)
		{
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
			return;
		}
		String port = Integer.toString(proxy.getPort() < 0 ? 8080 : proxy.getPort());
		System.setProperty("http.proxyHost", proxy.getHostName());
		System.setProperty("http.proxyPort", port);
		System.setProperty("https.proxyHost", proxy.getHostName());
		System.setProperty("https.proxyPort", port);
	}
}
