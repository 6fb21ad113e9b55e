/*
 * Exercises a fresh sign-in for an existing OAuth2 account. signIn stores an account whose secret
 * holds refresh token rt-stale, asks the bound authenticator service for a token, and builds the
 * activity from the intent it returns. It then completes the browser step with
 * NewOAuthSetupTest.followRedirect and waits for the activity to finish. One test checks that a
 * successful sign-in leaves a token the sync's HTTP authenticator sends. The other makes the
 * provider deny the sign-in and checks the shown error and the unchanged refresh token.
 */
package oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.accounts.IAccountAuthenticator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import auth.SecretStore;

import com.taltevel.auerswald.R;

import oauthprovider.StandInOAuth2Provider;
import testutil.AuthenticatorResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.dmfs.android.authenticator.AuthenticationService;
import org.dmfs.android.authenticator.OAuth2AuthenticatorActivity;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OAuthSetupTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private StandInOAuth2Provider provider;
	private String tokenType;
	private final Account account = new Account("alice", context.getString(R.string.account_type));


	@Before
	public void startProvider() throws Exception
	{
		// The token type depends on the provider's base URL, so each test builds it after its own
		// provider starts.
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
	 * An OAuth2 account whose refresh token the provider no longer takes: asked for a token (as the account manager asks it), the authenticator
	 * answers with the sign-in, which is started; the test plays the browser: opens the url the activity loads and hands the provider's redirect
	 * to the activity's web view client.
	 */
	private Activity signIn() throws Exception
	{
		// The secret, stored as the account password, holds rt-stale and the token type's
		// scheme-specific part: the authorize URL between "oauth2:" and '#'.
		AccountManager.get(context).addAccountExplicitly(account, new OAuth2Secret(context, "rt-stale", Uri.parse(tokenType).getSchemeSpecificPart(), null)
			.toString(), null);
		AccountManager.get(context).setUserData(account, "authtoken_type", tokenType);
		// The authenticator binder's calls check the ACCOUNT_MANAGER permission, so it is granted
		// first.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
		// a sign-in that ends without a token tells the account manager's caller (the response's error)
		AuthenticatorResponse response = new AuthenticatorResponse();
		// Calls getAuthToken directly on the binder the service returns for the
		// AccountAuthenticator action, as the account manager would. The answer lands in
		// response.result.
		IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(AuthenticationService.class).create().get().onBind(
			new Intent("android.accounts.AccountAuthenticator"))).getAuthToken(response, account, tokenType, new Bundle());
		// The result carries KEY_INTENT, the sign-in activity to show, instead of a token.
		Intent intent = response.result.getParcelable(AccountManager.KEY_INTENT);
		assertEquals(OAuth2AuthenticatorActivity.class.getName(), intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(OAuth2AuthenticatorActivity.class, intent).setup().get();
		NewOAuthSetupTest.followRedirect((WebView) shadowOf(activity).getContentView());
		// Waits at most 200 rounds of looper idle plus a 25 ms sleep, about 5 s, and stops early
		// once the activity is finishing.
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
		// The sign-in left a single account of the type.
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
		// The provider redirects back with error access_denied and description user_denied_access
		// instead of a code.
		provider.denyWith("access_denied", "user_denied_access");
		signIn();

		// The toast shows the description with its underscores turned into spaces, formatted into
		// oauth2_error_message: user_denied_access becomes "user denied access".
		assertEquals(context.getString(R.string.oauth2_error_message, "user denied access"), ShadowToast.getTextOfLatestToast());
		// The failed sign-in leaves the stored secret unchanged: its refresh token is still
		// rt-stale.
		assertEquals("rt-stale", ((OAuth2Secret) SecretStore.forTokenType(context, tokenType).getSecret(context, account)).getRefreshToken());
	}
}
