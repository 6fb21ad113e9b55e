/*
 * Runs the interactive OAuth2 authorization in a WebView. onCreate builds an OAuth2Request through
 * OAuth2 from the intent's data uri, sets a localhost redirect and loads the authorization URL.
 * OAuthRedirectClient intercepts navigation to that redirect and feeds it back to the request.
 * When authorization completes, it shows a progress dialog and starts TokenFetchTask, which
 * fetches the tokens off the main thread and hands an OAuth2Secret and an OAuth2AuthToken to
 * finishAuthentication. Cancelling the dialog makes the task end the activity without saving.
 */
package org.dmfs.android.authenticator;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import oauth2error.OAuth2Exception;
import oauth2error.OAuth2ProtocolException;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;

import oauth2.OAuth2Request;

import res.Strings;

public class OAuth2AuthenticatorActivity extends AbstractAuthenticatorActivity
{
	private Uri redirectUri;
	private OAuth2Request authRequest;
	private WebView webView;
	/**
	 * Written by the dialog's cancel listener and read in onPostExecute; both run on the main
	 * thread.
	 */
	private boolean cancelled = false;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		redirectUri = getIntent().getData();

		OAuth2 oauth2;
		try
		{
			oauth2 = new OAuth2(this, redirectUri);
			authRequest = oauth2.createRequest();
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

		// Must match the prefix checked in shouldOverrideUrlLoading, or the redirect is never
		// intercepted.
		authRequest.setRedirectUri("http://localhost:7899");
		String url = null;
		try
		{
			// The URL returned for a null argument is the one the WebView loads below to start the
			// flow.
			url = authRequest.authorize(null);
		}
		catch (OAuth2Exception | OAuth2ProtocolException e)
		{
			e.printStackTrace();
		}

		webView = new WebView(this);
		setContentView(webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.loadUrl(url);
		webView.setWebViewClient(new OAuthRedirectClient());
	}


	@Override
	protected Dialog onCreateDialog(int id)
	{
		ProgressDialog progDialog;
		// Only id 928, the id passed to showDialog and removeDialog, gets a dialog; any other id
		// returns null.
		switch (id)
		{
		// progress dialog shown while the token is fetched
		case 928:
			progDialog = new ProgressDialog(this);
			progDialog.setMessage(getString(Strings.progress_message));
			progDialog.setIndeterminate(true);
			// Cancelling only sets the flag; the background task still runs to completion and
			// checks the flag afterwards.
			progDialog.setCancelable(true);

			progDialog.setOnCancelListener(new OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
						cancelled  = true;
					}
				});

			return progDialog;
		default:
			return null;
		}
	}

	private class OAuthRedirectClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Only the redirect target is handed to the request. Any other URL is loaded in the
			// same WebView, and true is returned in every case.
			if (url.startsWith("http://localhost:7899"))
			{
				try
				{
					// The result is either a further URL to load or null when authorization is
					// complete.
					url = authRequest.authorize(url);
				}
				catch (OAuth2Exception e)
				{
					Toast toast;

					// Underscores in the provider's description become spaces, so access_denied is
					// shown as access denied.
					if (e.getDescription() != null)
					{
						toast = Toast.makeText(OAuth2AuthenticatorActivity.this, getString(Strings.oauth2_error_message, e.getDescription().replace("_", " ")),
							Toast.LENGTH_SHORT);
					}
					else
					{
						toast = Toast.makeText(OAuth2AuthenticatorActivity.this, Strings.oauth2_error, Toast.LENGTH_SHORT);
					}
					toast.show();

					// bail out
					finish();
					return true;
				}
				catch (OAuth2ProtocolException e)
				{
					Toast.makeText(OAuth2AuthenticatorActivity.this, Strings.oauth2_error, Toast.LENGTH_SHORT).show();

					// bail out
					finish();
					return true;
				}

				// A non-null result falls through to loadUrl below and continues the flow.
				if (url == null)
				{
					// authorization done, fetch the token
					showDialog(928);

					// The request object itself carries the authorization result into the task.
					new TokenFetchTask().execute(authRequest);

					// don't call finish just yet.
					return true;
				}
			}
			view.loadUrl(url);
			return true;
		}
	}

	private class TokenFetchTask extends AsyncTask<OAuth2Request, Void, OAuth2Request>
	{

		@Override
		protected OAuth2Request doInBackground(OAuth2Request... params)
		{
			try
			{
				// Failures are only printed. The request is returned either way, and onPostExecute
				// asks it for the tokens again.
				params[0].getAccessToken();
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (OAuth2ProtocolException | OAuth2Exception e)
			{
				e.printStackTrace();
			}

			return params[0];
		}


		@Override
		protected void onPostExecute(OAuth2Request result)
		{
			if (cancelled)
			{
				OAuth2AuthenticatorActivity.this.finish();
				return;
			}

			try
			{
				// The refresh and access tokens are read from the request after the background
				// fetch; the expiry is passed exactly as getExpiresIn returns it.
				finishAuthentication(null, new OAuth2Secret(OAuth2AuthenticatorActivity.this, result.getRefreshToken(), null, null),
					new OAuth2AuthToken(OAuth2AuthenticatorActivity.this, result.getAccessToken(), result.getExpiresIn(), null, null));
				
				// finish runs only if finishAuthentication and both token reads succeed; after an
				// exception the activity stays open with the dialog removed.
				OAuth2AuthenticatorActivity.this.finish();
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (OAuth2ProtocolException | OAuth2Exception e)
			{
				e.printStackTrace();
			}

			// Reached on both the success and exception paths, but not when cancelled, since that
			// branch returns early.
			OAuth2AuthenticatorActivity.this.removeDialog(928);
		}
	}
}
