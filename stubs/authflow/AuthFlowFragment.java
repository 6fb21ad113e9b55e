// Stands in for the OAuth2 Android flow library's authorization fragment: a web view that opens the authorization URL
// and catches the redirect to the client's redirect URI.
package authflow;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;

import org.dmfs.pigeonpost.Cage;

import oauth.AuthProvider;

public final class AuthFlowFragment extends Fragment
{
	static final String ARG_URL = "authflow.url";
	static final String ARG_REDIRECT = "authflow.redirect";
	static final String ARG_GRANT = "authflow.grant";
	static final String ARG_CAGE = "authflow.cage";


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final Bundle args = getArguments();
		final String redirect = args.getString(ARG_REDIRECT);
		WebView webView = new WebView(inflater.getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient()
		{
			@SuppressWarnings({ "unchecked", "deprecation" })
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if (!url.startsWith(redirect))
				{
					return false;
				}
				AuthProvider grant = (AuthProvider) args.getSerializable(ARG_GRANT);
				Cage<AuthProvider.Factory> cage = args.getParcelable(ARG_CAGE);
				if (cage != null && getActivity() != null)
				{
					cage.createAction(grant.withRedirect(URI.create(url))).attach(getActivity());
				}
				return true;
			}
		});
		webView.loadUrl(args.getString(ARG_URL));
		return webView;
	}
}
