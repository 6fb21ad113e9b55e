package oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;

import auth.SecretStore;

import com.taltevel.auerswald.R;

import oauthprovider.StandInOAuth2Provider;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.dmfs.android.authenticator.OAuth2AuthenticatorActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class OAuthSetupTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private StandInOAuth2Provider provider;
	private String tokenType;


	@Before
	public void startProvider() throws Exception
	{
		provider = new StandInOAuth2Provider();
		String base = provider.baseUrl();
		tokenType = "oauth2:" + base + "/authorize#token=" + Uri.encode(base + "/token") + "&client_id=app&scope=dav";
	}


	@After
	public void stopProvider()
	{
		provider.stop();
	}


	/**
	 * Starts the sign-in as the account setup does and plays the browser: opens the url the activity loads and hands
	 * the provider's redirect to the activity's web view client.
	 */
	private Activity signIn() throws Exception
	{
		Intent intent = new Intent(context, OAuth2AuthenticatorActivity.class).setData(Uri.parse(tokenType)).putExtra("accountname", "alice")
			.putExtra("url", provider.baseUrl() + "/dav/");
		Activity activity = Robolectric.buildActivity(OAuth2AuthenticatorActivity.class, intent).setup().get();
		WebView webView = (WebView) shadowOf(activity).getContentView();
		ShadowWebView shadowWebView = shadowOf(webView);

		HttpURLConnection connection = (HttpURLConnection) new URL(shadowWebView.getLastLoadedUrl()).openConnection();
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		String redirect = connection.getHeaderField("Location");
		connection.disconnect();

		shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
		for (int i = 0; i < 200 && !activity.isFinishing(); ++i)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(activity.isFinishing());
		return activity;
	}


	@Test
	public void signInStoresTheTokenTheSyncSends() throws Exception
	{
		Activity activity = signIn();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		Account account = new Account("alice", context.getString(R.string.account_type));
		assertEquals(1, AccountManager.get(context).getAccountsByType(account.type).length);

		DefaultHttpClient client = new DefaultHttpClient();
		SecretStore.forTokenType(context, tokenType).loadSyncAuthenticator(context, account).httpAuthenticator(context).configure(client);
		HttpResponse response = client.execute(new HttpGet(provider.baseUrl() + "/dav/"));
		response.getEntity().consumeContent();

		assertEquals(207, response.getStatusLine().getStatusCode());
		assertTrue(provider.lastDavAuthorization().startsWith("Bearer at-"));
	}


	@Test
	public void errorRedirectShowsTheOAuthError() throws Exception
	{
		provider.denyWith("access_denied", "user_denied_access");
		signIn();

		assertEquals(context.getString(R.string.oauth2_error_message, "user denied access"), ShadowToast.getTextOfLatestToast());
		assertEquals(0, AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type)).length);
	}
}
