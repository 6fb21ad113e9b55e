package photosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.dmfs.contacts.providers.PendingMembershipProvider;
import org.dmfs.draterix.photosync.PhotoSyncService;
import org.dmfs.draterix.syncadapter.MasterSyncService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import com.taltevel.auerswald.R;

import app.contacts.ContactsManager;
import hosts.ContactsProvider;
import testutil.Radicale;
import testutil.SyncFramework;


/**
 * A vCard links its photo by URL; the photo can't be had while the contacts sync, so the contact sync starts the photo sync, which fetches it later.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoSyncTest
{
	private Radicale radicale;
	private HttpServer photoServer;
	private volatile byte[] photo;
	private Context context;
	private Account account;


	@Before
	public void setUp() throws Exception
	{
		System.setProperty("robolectric.bindRealServices", "true");
		radicale = Radicale.start();
		// the photo host: 404 until the photo is there
		photoServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		photoServer.createContext("/", exchange -> {
			// gone.jpg is never there, bert.jpg always, anna.jpg once the test has put it
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.equals("/bert.jpg") ? jpeg(20, 10) : path.equals("/anna.jpg") ? photo : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
			{
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		photoServer.start();

		context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(PendingMembershipProvider.class, context.getPackageName() + ".pendingmemberships");
		SyncFramework.registerAdapters(context);

		String bookUrl = radicale.createAddressBook("contacts");
		// in this order: an inline photo, a dead link, a working link, and Anna's link that works only after the contact sync
		card(bookUrl, "carl", "PHOTO;ENCODING=b;TYPE=JPEG:" + Base64.getEncoder().encodeToString(jpeg(16, 16)));
		card(bookUrl, "dora", "PHOTO;VALUE=uri:" + photoUrl("gone"));
		card(bookUrl, "bert", "PHOTO;VALUE=uri:" + photoUrl("bert"));
		card(bookUrl, "anna", "PHOTO;VALUE=uri:" + photoUrl("anna"));

		// an account as the setup makes it: no provider data, the book's URL in its settings
		Bundle userData = new Bundle();
		userData.putString("URL", bookUrl);
		account = radicale.addAccount(context, userData);
		// the setup's one address book, the primary one: the account itself holds its contacts
		new ContactsManager(context, account).insertSource(bookUrl, "contacts", true, true);
	}


	@After
	public void tearDown() throws Exception
	{
		System.clearProperty("robolectric.bindRealServices");
		photoServer.stop(0);
		radicale.close();
	}


	private String photoUrl(String name)
	{
		return "http://127.0.0.1:" + photoServer.getAddress().getPort() + "/" + name + ".jpg";
	}


	private void card(String bookUrl, String uid, String photoLine) throws Exception
	{
		radicale.put(bookUrl + uid + ".vcf", "text/vcard", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:" + uid + "\r\nFN:" + uid + "\r\nN:" + uid + ";;;;\r\n"
			+ photoLine + "\r\nEND:VCARD\r\n");
	}


	private static byte[] jpeg(int width, int height) throws java.io.IOException
	{
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		return jpeg.toByteArray();
	}


	/**
	 * The photo row of the contact of the given name.
	 */
	private Cursor photoRow(String name)
	{
		Cursor c = context.getContentResolver().query(Data.CONTENT_URI, new String[] { Data.SYNC2, Data.SYNC3, Photo.PHOTO },
			Data.MIMETYPE + "=? AND " + Data.RAW_CONTACT_ID + " IN (SELECT " + Data.RAW_CONTACT_ID + " FROM data WHERE " + Data.DATA1 + "=?)",
			new String[] { Photo.CONTENT_ITEM_TYPE, name }, null);
		assertTrue("no photo row for " + name, c.moveToFirst());
		return c;
	}


	private void assertImage(Cursor row, int width, int height)
	{
		Bitmap bitmap = BitmapFactory.decodeByteArray(row.getBlob(2), 0, row.getBlob(2).length);
		assertEquals(width, bitmap.getWidth());
		assertEquals(height, bitmap.getHeight());
	}


	@Test
	public void photoIsFetchedAfterContactSync() throws Exception
	{
		// the contact sync, as the sync framework starts it
		SyncResult result = SyncFramework.sync(SyncFramework.bind(MasterSyncService.class), context.getString(R.string.addressbooks_authority), account,
			new Bundle());
		assertTrue(result.toString(), !result.hasError());

		// the inline photo and the working link are there; the dead links wait for the photo sync
		Cursor row = photoRow("carl");
		assertImage(row, 16, 16);
		row.close();
		row = photoRow("bert");
		assertImage(row, 20, 10);
		row.close();
		for (String name : new String[] { "dora", "anna" })
		{
			row = photoRow(name);
			assertEquals(photoUrl(name.equals("dora") ? "gone" : "anna"), row.getString(0));
			assertEquals(1, row.getInt(1));
			row.close();
		}

		// now Anna's photo is there
		photo = jpeg(40, 30);

		// the contact sync has started the photo sync
		Intent started;
		do
		{
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertNotNull("photo sync not started", started);
		}
		// (Robolectric lists the account service it bound, by action, as well)
		while (started.getComponent() == null || !PhotoSyncService.class.getName().equals(started.getComponent().getClassName()));
		ServiceController<PhotoSyncService> service = Robolectric.buildService(PhotoSyncService.class, started).create().startCommand(0, 1);
		// it runs on its own thread and stops itself when done; the main looper keeps running meanwhile
		long deadline = System.currentTimeMillis() + 60000;
		while (!shadowOf(service.get()).isStoppedBySelf())
		{
			assertTrue("photo sync did not finish", System.currentTimeMillis() < deadline);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}

		// Anna's photo row holds the image now, its digest taken
		row = photoRow("anna");
		assertImage(row, 40, 30);
		assertEquals(photoUrl("anna"), row.getString(0));
		assertEquals(0, row.getInt(1));
		row.close();
	}
}
