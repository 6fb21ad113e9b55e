package discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import java.net.URI;
import java.util.List;

import org.dmfs.android.asd.DiscoveryService;
import org.dmfs.android.asd.SetupActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import com.taltevel.auerswald.R;

import testutil.Radicale;


/**
 * Setup by discovery: from the e-mail address entered in the setup screen, the discovery service (with the handlers of its handler config)
 * looks for the server of the address's domain and the setup continues in the CalDAV setup with that server.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverySetupTest
{
	private Radicale radicale;


	@Before
	public void setUp() throws Exception
	{
		radicale = Radicale.start();
	}


	@After
	public void tearDown()
	{
		radicale.close();
	}


	@Test
	public void discoveryLeadsIntoCalDavSetup() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// the system's part of bindService: the discovery service, created as Android does
		DiscoveryService service = Robolectric.buildService(DiscoveryService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DiscoveryService.class), service.onBind(new Intent()));

		SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		ListView providers = (ListView) activity.findViewById(R.id.provider_list);
		providers.performItemClick(providers.getAdapter().getView(0, null, providers), 0, 0);
		ShadowLooper.idleMainLooper();

		String domain = URI.create(radicale.url()).getAuthority();
		((EditText) activity.findViewById(R.id.email)).setText(radicale.user + "@" + domain);
		((EditText) activity.findViewById(R.id.password)).setText(radicale.password);
		activity.findViewById(R.id.login_button).performClick();

		// discovery runs in the background, then the setup for the server of the domain is started
		Intent setup = awaitStartedForResult(activity);
		assertEquals("org.dmfs.authenticator.action.SETUP_ACCOUNT", setup.getAction());
		assertEquals(Uri.parse("caldavs://" + domain), setup.getData());
		assertNotNull(setup.getParcelableExtra("auth_secret"));

		// the setup link receiver takes it and opens the CalDAV setup with the server's URL
		Activity receiver = Robolectric.buildActivity(resolve(setup, "org.dmfs.draterix.lib.SetupLinkReceiver"), setup).setup().get();
		ShadowActivity.IntentForResult started = shadowOf(receiver).getNextStartedActivityForResult();
		// it forwards the result to the link's opener and asks for none itself, which Android would refuse beside the forwarding
		assertTrue(started.requestCode < 0 && (started.intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		Intent create = started.intent;
		assertEquals("org.dmfs.authenticator.action.CREATE_ACCOUNT", create.getAction());
		Activity calDavSetup = Robolectric.buildActivity(resolve(create, "org.dmfs.caldav.authenticator.AuthenticatorActivity"), create).setup().get();
		assertEquals("https://" + domain, ((EditText) calDavSetup.findViewById(R.id.server_url)).getText().toString());
	}


	private static Class<? extends Activity> resolve(Intent intent, String activityClass) throws ClassNotFoundException
	{
		List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
		for (ResolveInfo handler : handlers)
		{
			if (handler.activityInfo.name.equals(activityClass))
			{
				return Class.forName(activityClass).asSubclass(Activity.class);
			}
		}
		throw new AssertionError(activityClass + " does not handle " + intent);
	}


	private static Intent awaitStartedForResult(Activity activity) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end)
		{
			ShadowLooper.idleMainLooper();
			ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
			if (next != null)
			{
				return next.intent;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no activity started");
	}
}
