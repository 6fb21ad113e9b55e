package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.dmfs.android.davpush.PushService;
import org.dmfs.android.davpush.transporthandlers.davpushcom.DavPushComHandler;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import standin.DavPushServer;


/**
 * The push service as a sync adapter uses it (through PushTrigger, which binds it): a collection's topic is subscribed at the DAV-Push server and
 * stored in files/com.davpush.subscriptions.xml; a GCM message naming the topic makes a new service instance request a sync of the account
 * with the push extra; topics the server rejects (403 with invalid-topics, or 404 with JSON) are dropped and subscribed again without them.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest
{
	private final static URI GCM = URI.create("http://dmfs.org/ns/davpush/gcm");
	private final static String SENDER = "000000000000";
	private final static String AUTHORITY = "com.android.calendar";

	private final Context context = RuntimeEnvironment.getApplication();
	private final Account account = new Account("user", "org.dmfs.caldav.account");
	private DavPushServer server;


	@After
	public void stopServer()
	{
		if (server != null)
		{
			server.stop();
		}
	}


	/**
	 * Does what a sync adapter does at the end of a sync: registers the collections' topics with a PushTrigger, which binds the push service
	 * and has it subscribe them with the transports the server offers. The sync runs on its own thread, as under Android.
	 */
	private void sync(final String... topics) throws Exception
	{
		ServiceController<PushService> controller = Robolectric.buildService(PushService.class).create();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(context, PushService.class),
			controller.get().onBind(new Intent(context, PushService.class)));
		final PushSubscription gcm = new PushSubscription();
		gcm.setValue(DavPushComHandler.senderIdField, SENDER);

		Thread sync = new Thread(() -> {
			PushTrigger pushTrigger = new PushTrigger(context, account, AUTHORITY);
			pushTrigger.setExpiration(3600);
			for (String topic : topics)
			{
				pushTrigger.registerTopic(topic, "1");
			}
			pushTrigger.subscribe(Collections.singletonMap(GCM, gcm), server.subscribeUri(), null, null, null);
			pushTrigger.commit();
		});
		sync.start();
		while (sync.isAlive())
		{
			shadowOf(Looper.getMainLooper()).idle();
			sync.join(20);
		}
		controller.destroy();
	}


	private String storedSubscriptions() throws Exception
	{
		return new String(Files.readAllBytes(new File(context.getFilesDir(), "com.davpush.subscriptions.xml").toPath()), StandardCharsets.UTF_8);
	}


	@Test
	public void subscribeThenSyncOnPush() throws Exception
	{
		server = new DavPushServer(false, "topic-1");

		sync("topic-1");

		DavPushServer.Subscription subscription = server.subscriptions().get("topic-1");
		assertNotNull(subscription);
		assertEquals(GCM.toString(), subscription.transportUri);
		assertTrue(subscription.clientData.contains("registration-id"));
		assertTrue(storedSubscriptions().contains("topic-1"));

		// a GCM message naming the topic, delivered to a new instance that reads the stored subscriptions
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(context, PushService.class).putExtra("from", SENDER)
			.putExtra("topic", "topic-1");
		Robolectric.buildService(PushService.class, message).create().startCommand(0, 1);

		ShadowContentResolver.Status status = null;
		for (int i = 0; i < 100 && (status == null || status.syncRequests == 0); ++i)
		{
			Thread.sleep(50);
			status = ShadowContentResolver.getStatus(account, AUTHORITY);
		}
		assertNotNull(status);
		assertEquals(1, status.syncRequests);
		Bundle extras = status.syncExtras;
		assertTrue(extras.getBoolean("org.dmfs.pushframework.PUSH_TRIGGER"));
	}


	@Test
	public void rejectedTopicsAreDropped() throws Exception
	{
		for (boolean json : new boolean[] { false, true })
		{
			server = new DavPushServer(json, "topic-1");

			sync("topic-1", "gone");

			assertEquals(Arrays.asList(new HashSet<String>(Arrays.asList("topic-1", "gone")), Collections.singleton("topic-1")), server.requests());
			assertEquals(Collections.singleton("topic-1"), server.subscriptions().keySet());
			assertTrue(storedSubscriptions().contains("topic-1"));
			assertFalse(storedSubscriptions().contains("gone"));
			server.stop();
		}
		server = null;
	}
}
