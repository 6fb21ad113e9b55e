/*
 * Runs an OAuth2 authorization for an account in a WebView and stores the resulting tokens with
 * the AccountManager. onCreate builds the request from the intent's data URI, sets the proxy,
 * initializes it and loads the authorization URL. RedirectWebViewClient catches any URL starting
 * with the redirect prefix and passes it back to authorize. Below Honeycomb it does this in
 * onPageStarted; from Honeycomb on it does this in shouldOverrideUrlLoading. Once authorize
 * returns null, PasswordCheckTask runs the token exchange behind progress dialog 928, saves the
 * tokens and finishes the activity.
 */
package org.dmfs.draterix.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.dmfs.android.authenticator.AbstractAuthenticatorActivity;
import org.dmfs.android.authenticator.OAuth2;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.android.authenticator.secrets.ProtectedSecret;

import oauth2error.OAuth2Exception;
import oauth2error.OAuth2ProtocolException;

import oauth2.OAuth2Request;

import settings.ProxySettings;

import resources.StringRes;

public class OAuth2PasswordCheck extends AbstractAuthenticatorActivity
{
	private WebView webView;
	private Uri redirectUri;
	private OAuth2Request oauthSession;
	private Account account;
	/**
	 * Set to true when the user cancels progress dialog 928.
	 */
	private boolean cancelled;
	/**
	 * Holds -1 when there is no notification to cancel; onCreate fills it from either a String or
	 * an int extra.
	 */
	private int notificationId;
	private String redirectPrefix;


	private class PasswordCheckTask extends AsyncTask<OAuth2Request, Void, OAuth2Request>
	{

		@Override
		protected OAuth2Request doInBackground(OAuth2Request... request)
		{
			try
			{
				// Runs off the UI thread because the call declares IOException and
				// ClientProtocolException. Failures are only printed, and the request is returned
				// in every case.
				request[0].getAccessToken();
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (OAuth2ProtocolException e)
			{
				e.printStackTrace();
			}
			catch (OAuth2Exception e)
			{
				e.printStackTrace();
			}
			return request[0];
		}


		/**
		 * Runs on the UI thread and reads the tokens through the oauthSession field, the same
		 * object the task was executed with. The activity finishes only if every token call
		 * succeeds. Dialog 928 is removed on both outcomes.
		 */
		protected void onPostExecute(OAuth2Request result)
		{
			if (notificationId != -1)
			{
				// discard the notification
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(notificationId);
			}

			AccountManager accountManager = AccountManager.get(getBaseContext());
			try
			{
				// The refresh token is stored as the account password; the redirect URI's
				// scheme-specific part is passed along with it.
				ProtectedSecret secret = new OAuth2Secret(OAuth2PasswordCheck.this, oauthSession.getRefreshToken(), redirectUri.getSchemeSpecificPart(), null);
				accountManager.setPassword(account, secret.toString());
				secret = new OAuth2AuthToken(OAuth2PasswordCheck.this, oauthSession.getAccessToken(), oauthSession.getExpiryTime(), redirectUri.getSchemeSpecificPart(), null);
				// The auth token type is the full redirect URI string, so callers must ask for the
				// token under that same string.
				accountManager.setAuthToken(account, redirectUri.toString(), secret.toString());
				finish();
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (OAuth2ProtocolException e)
			{
				e.printStackTrace();
			}
			catch (OAuth2Exception e)
			{
				e.printStackTrace();
			}
			removeDialog(928);
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent data = getIntent();
		redirectUri = data.getData();
		account = data.getParcelableExtra(PasswordQuery.EXTRA_ACCOUNT);
		try
		{
			// On a reflection failure, the error is only printed and oauthSession keeps its
			// previous value.
			oauthSession = new OAuth2(this, redirectUri).createRequest();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}

		// The proxy is set before init() and the first authorize, so every request of
		// this session goes through the account's proxy.
		oauthSession.setProxy(ProxySettings.getProxy(this, account));

		// Both WebViewClient callbacks use this prefix to recognise the redirect back from the
		// authorization server.
		redirectPrefix = oauthSession.getRedirectUriPrefix();

		oauthSession.init();

		String uri;
		try
		{
			// With a null argument, authorize returns the authorization URL the WebView
			// starts with.
			uri = oauthSession.authorize(null);
		}
		catch (OAuth2Exception e)
		{
			e.printStackTrace();
			uri = null;
		}
		catch (OAuth2ProtocolException e)
		{
			e.printStackTrace();
			uri = null;
		}

		// clear all cookies
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().removeAllCookie();

		webView = new WebView(this);
		setContentView(webView);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		webView.loadUrl(uri);
		webView.setWebViewClient(new RedirectWebViewClient());

		// A String extra is parsed as an int, and an unparsable string yields -1. Without a String
		// extra, the int extra is read, with -1 as the default.
		if (data.getStringExtra(PasswordQuery.NOTIFICATION_ID) != null)
		{
			try
			{
				notificationId = Integer.parseInt(data.getStringExtra(PasswordQuery.NOTIFICATION_ID));
			}
			catch (Exception e)
			{
				notificationId = -1;
			}
		}
		else
		{
			notificationId = data.getIntExtra(PasswordQuery.NOTIFICATION_ID, -1);
		}

	}


	private class RedirectWebViewClient extends WebViewClient
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Before Honeycomb, shouldOverrideUrlLoading returns false, so redirects are caught
			// here instead. stopLoading keeps the WebView from fetching the redirect target.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && url.startsWith(redirectPrefix))
			{
				view.stopLoading();
				String error = null;

				try
				{
					error = oauthSession.authorize(url);
				}
				catch (OAuth2Exception e1)
				{
					// Underscores in the error code become spaces in the toast, so "access_denied"
					// shows as "access denied".
					if (e1.getError() != null)
					{
						Toast.makeText(OAuth2PasswordCheck.this, getString(StringRes.accountsettings_authentication_oauth2_error, e1.getError().replace("_", " ")), Toast.LENGTH_SHORT)
							.show();
					}
					else
					{
						Toast.makeText(OAuth2PasswordCheck.this, StringRes.accountsettings_authentication_oauth2_error_generic, Toast.LENGTH_SHORT).show();
					}
					finish();
					return;
				}
				catch (OAuth2ProtocolException e1)
				{
					Toast.makeText(OAuth2PasswordCheck.this, StringRes.accountsettings_authentication_oauth2_error_generic, Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				// A null result means authorization is complete and the token exchange can start.
				// Otherwise, control falls through to super and the page keeps loading.
				if (error == null)
				{
					new PasswordCheckTask().execute(oauthSession);
					showDialog(928);
					return;
				}
			}
			super.onPageStarted(view, url, favicon);
		}


		public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url)
		{
			// From Honeycomb on, this method handles every navigation itself and returns true,
			// loading the URL through view.loadUrl.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				if (url.startsWith(redirectPrefix))
				{
					try
					{
						// For a redirect URL, a non-null result from authorize is loaded in place
						// of the redirect.
						url = oauthSession.authorize(url);
					}
					catch (OAuth2Exception e)
					{
						if (e.getError() != null)
						{
							Toast.makeText(OAuth2PasswordCheck.this, getString(StringRes.accountsettings_authentication_oauth2_error, e.getError().replace("_", " ")), Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(OAuth2PasswordCheck.this, StringRes.accountsettings_authentication_oauth2_error_generic, Toast.LENGTH_SHORT).show();
						}
						finish();
						return true;
					}
					catch (OAuth2ProtocolException e)
					{
						Toast.makeText(OAuth2PasswordCheck.this, StringRes.accountsettings_authentication_oauth2_error_generic, Toast.LENGTH_SHORT).show();
						finish();
						return true;
					}

					// A null result means no further page is needed, so the token task starts
					// instead of loading anything.
					if (url == null)
					{
						showDialog(928);
						new PasswordCheckTask().execute(oauthSession);
						return true;
					}
				}
				view.loadUrl(url);
				return true;
			}
			// Returning false below Honeycomb lets the WebView load normally, leaving the redirect
			// check to onPageStarted.
			return false;
		}
	}


	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 928:
				ProgressDialog dialog = new ProgressDialog(this);

				dialog.setMessage(getString(StringRes.accountsettings_authentication_oauth2_passcheck_progress));
				dialog.setIndeterminate(true);
				// Cancelling only sets the cancelled flag; PasswordCheckTask is not stopped by it.
				dialog.setCancelable(true);

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						OAuth2PasswordCheck.this.cancelled = true;
					}
				});
				return dialog;

		}
		return null;
	}
}
