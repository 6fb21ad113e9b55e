/*
 * Drives both OAuth2 account setups end to end under Robolectric. setUp starts a Radicale server
 * with one calendar and one address book, hands the provider the server's URL and login, and
 * registers the calendar content provider and calendar sync adapter type for the setup to use.
 * Each test resolves the setup intent to its activity and builds it. followRedirect then completes
 * the browser step, awaitStartedForResult catches each activity the setup starts for a result, and
 * the test answers it. Finally the test checks the stored account and its token type. tearDown
 * stops the provider before it closes the server.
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
import android.content.SyncAdapterType;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.contacts.ContactCursor;
import app.contacts.ContactsManager;
import auth.SecretStore;

import com.android.calendar.CalendarProviderStandIn;
import com.taltevel.auerswald.R;

import oauthprovider.StandInOAuth2Provider;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.impl.client.DefaultHttpClient;
import org.dmfs.caldav.authenticator.NewOAuthAuthenticatorActivity;
import org.dmfs.draterix.authenticator.OAuthAuthenticatorActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import testutil.HostAccountManager;
import testutil.Radicale;

/**
 * The OAuth2 setups: sign in at the stand-in provider, find the calendars or the address book of the DAV server behind
 * it with the token, and add the account with that token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class NewOAuthSetupTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private Radicale radicale;
	private StandInOAuth2Provider provider;
	private String bookUrl;


	@Before
	public void setUp() throws Exception
	{
		radicale = Radicale.start();
		radicale.createCalendar("work");
		bookUrl = radicale.createAddressBook("contacts");
		provider = new StandInOAuth2Provider();
		// The tests reach DAV only through the provider, as base + "/dav/...", never at the
		// server's own URL.
		provider.proxyDavTo(radicale.url(), radicale.user, radicale.password);
		// Registers a calendar provider under CalendarContract.AUTHORITY so the setup's calendar
		// queries and inserts resolve inside Robolectric.
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
		// the calendar sync adapter the manifest declares, as the sync framework knows it
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType(CalendarContract.AUTHORITY,
			context.getString(R.string.account_type), true, true) });
	}


	@After
	public void tearDown()
	{
		provider.stop();
		radicale.close();
	}


	@Test
	public void signInAddsTheAccountWithItsToken() throws Exception
	{
		String base = provider.baseUrl();
		String tokenType = "oauth2:" + base + "/authorize#token=" + Uri.encode(base + "/token") + "&client_id=app&scope=dav";
		Intent intent = new Intent("org.dmfs.authenticator.action.SETUP_ACCOUNT", Uri.parse(tokenType)).setPackage(context.getPackageName())
			.putExtra("url", base + "/dav/").putExtra("username", "alice");
		boolean handles = false;
		// Checks that the manifest routes this action and data to NewOAuthAuthenticatorActivity.
		// With |=, the flag stays true once any handler matches, whatever order the handlers come
		// in.
		for (ResolveInfo handler : context.getPackageManager().queryIntentActivities(intent, 0))
		{
			handles |= NewOAuthAuthenticatorActivity.class.getName().equals(handler.activityInfo.name);
		}
		assertTrue(handles);
		// setClassName turns the resolved intent into an explicit one for the build. setup() runs
		// create, start and resume.
		Activity activity = Robolectric.buildActivity(NewOAuthAuthenticatorActivity.class,
			intent.setClassName(context, NewOAuthAuthenticatorActivity.class.getName())).setup().get();
		// Runs posted main-looper work so the web view exists in oauth_container before it is
		// looked up.
		ShadowLooper.idleMainLooper();

		// The web view is the container's first child.
		assertTrue(followRedirect((WebView) ((ViewGroup) activity.findViewById(R.id.oauth_container)).getChildAt(0)));

		// the calendars found with the token are offered for selection: take them all
		Intent selection = awaitStartedForResult(activity);
		// The calendar choice goes to MultiselectActivity with one name, since setUp created one
		// calendar.
		assertEquals("org.dmfs.dialogtoolbox.activities.MultiselectActivity", selection.getComponent().getClassName());
		assertEquals(1, selection.getStringArrayListExtra("names").size());
		// keys holds the chosen indices: 0 selects the only calendar.
		ArrayList<Integer> keys = new ArrayList<>();
		keys.add(0);
		// The result returns the offered names and colors unchanged, together with the chosen
		// keys.
		shadowOf(activity).receiveResult(selection, Activity.RESULT_OK, new Intent().putStringArrayListExtra("names", selection.getStringArrayListExtra("names"))
			.putIntegerArrayListExtra("keys", keys).putIntegerArrayListExtra("colors", selection.getIntegerArrayListExtra("colors")));
		// After the selection, the setup asks for the account name.
		Intent nameRequest = awaitStartedForResult(activity);
		shadowOf(activity).receiveResult(nameRequest, Activity.RESULT_OK, new Intent().putExtra("aname", "alice@example.org").putExtra("rw", false));

		Account account = new Account("alice@example.org", context.getString(R.string.account_type));
		assertTrue(activity.isFinishing());
		// Exactly one account of the app's type exists, so the setup added the account once.
		assertEquals(1, AccountManager.get(context).getAccountsByType(account.type).length);
		// SecretStore.forTokenType reads this same token type below to pick the account's secret
		// store.
		assertEquals(tokenType, AccountManager.get(context).getUserData(account, "authtoken_type"));

		// the sync's authenticator sends the stored token
		DefaultHttpClient client = new DefaultHttpClient();
		// Configures the client the way the sync does: the store for the token type loads the
		// account's authenticator, which sets up the client's HTTP authentication.
		SecretStore.forTokenType(context, tokenType).loadSyncAuthenticator(context, account).httpAuthenticator(context).configure(client);
		HttpResponse response = client.execute(new HttpOptions(base + "/dav/"));
		// Consuming the body releases the client's connection.
		response.getEntity().consumeContent();
		// The provider recorded the Authorization header of this request, so the check sees the
		// token the configured client actually sent.
		assertTrue(provider.lastDavAuthorization().startsWith("Bearer at-"));
		assertEquals(200, response.getStatusLine().getStatusCode());
	}


	@Test
	public void addressBookSignInAddsTheAccountWithItsBook() throws Exception
	{
		// the setup link's intent for an address book account (the user picks the address book setup)
		String base = provider.baseUrl();
		String tokenType = "oauth2:" + base + "/authorize#token=" + Uri.encode(base + "/token") + "&client_id=app&scope=dav";
		Bundle defaults = new Bundle();
		defaults.putString("auth", tokenType);
		// CREATE_ACCOUNT carries the user's collection URL, base/dav/<user>/, and passes the token
		// type under "auth" in the defaults bundle rather than as a bare extra.
		Intent intent = new Intent("org.dmfs.authenticator.action.CREATE_ACCOUNT", Uri.parse(tokenType)).setPackage(context.getPackageName())
			.putExtra("url", base + "/dav/" + radicale.user + "/").putExtra("defaults", defaults);
		boolean handles = false;
		for (ResolveInfo handler : context.getPackageManager().queryIntentActivities(intent, 0))
		{
			handles |= OAuthAuthenticatorActivity.class.getName().equals(handler.activityInfo.name);
		}
		assertTrue(handles);
		Activity activity = Robolectric.buildActivity(OAuthAuthenticatorActivity.class,
			intent.setClassName(context, OAuthAuthenticatorActivity.class.getName())).setup().get();
		// In this activity, the content view itself is the web view.
		assertTrue(followRedirect((WebView) shadowOf(activity).getContentView()));

		// the one address book is checked with the token; then the account name is asked for
		Intent nameRequest = awaitStartedForResult(activity);
		assertEquals("org.dmfs.caldav.authenticator.GetAccountNameActivity", nameRequest.getComponent().getClassName());
		shadowOf(activity).receiveResult(nameRequest, Activity.RESULT_OK, new Intent().putExtra("aname", "alice@example.org").putExtra("rw", false));

		Account account = new Account("alice@example.org", context.getString(R.string.account_type));
		assertTrue(activity.isFinishing());
		assertEquals(1, AccountManager.get(context).getAccountsByType(account.type).length);
		assertEquals(tokenType, AccountManager.get(context).getUserData(account, "authtoken_type"));
		// its address book is handed to the address-book provider
		ContactCursor book = new ContactsManager(context, account).queryAllSources();
		assertTrue(book.hasMore());
		book.advance();
		// The source is the address book reached through the provider. For server user u it is
		// base/dav/u/contacts/, the book setUp created.
		assertEquals(base + "/dav/" + radicale.user + "/contacts/", book.getSource());
		assertTrue(book.isSynced());
		// Closes the source cursor opened by queryAllSources.
		book.close();
	}


	/**
	 * Plays the browser: opens the page the flow shows and hands the provider's redirect to its web view.
	 *
	 * @return whether the web view's client took the redirect.
	 */
	static boolean followRedirect(WebView webView) throws Exception
	{
		ShadowWebView shadowWebView = shadowOf(webView);
		// Fetches the page the web view last loaded over a plain connection, outside the web view.
		HttpURLConnection connection = (HttpURLConnection) new URL(shadowWebView.getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read.
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		String redirect = connection.getHeaderField("Location");
		connection.disconnect();
		// Hands the Location to the client as if the web view were navigating there.
		return shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
	}


	/**
	 * Waits for the next activity started for a result. Each of at most 2400 rounds advances the
	 * main looper by 25 ms and then sleeps 25 ms of real time. If nothing starts, the wait gives
	 * up after 60 s of looper time.
	 */
	private static Intent awaitStartedForResult(Activity activity) throws InterruptedException
	{
		for (int i = 0; i < 2400; ++i)
		{
			// the activity posts its steps with short delays: let the main looper's clock go on
			ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
			// The shadow removes the entry it returns, so each started activity is returned only
			// once.
			ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
			if (next != null)
			{
				return next.intent;
			}
			// The real sleep gives background work, such as the HTTP calls, time to go on between
			// rounds.
			Thread.sleep(25);
		}
		throw new AssertionError("no activity started");
	}
}
