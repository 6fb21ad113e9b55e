package photosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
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
import org.robolectric.shadows.ShadowContentResolver;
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
		photoServer.createContext("/anna.jpg", exchange -> {
			byte[] body = photo;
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
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
			new SyncAdapterType(context.getString(R.string.addressbooks_authority), context.getString(R.string.account_type), true, true),
			new SyncAdapterType(ContactsContract.AUTHORITY, context.getString(R.string.addressbook_account_type), true, true) });

		String bookUrl = radicale.createAddressBook("contacts");
		radicale.put(bookUrl + "anna.vcf", "text/vcard", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:anna\r\nFN:Anna Berg\r\nN:Berg;Anna;;;\r\n"
			+ "PHOTO;VALUE=uri:http://127.0.0.1:" + photoServer.getAddress().getPort() + "/anna.jpg\r\nEND:VCARD\r\n");

		Bundle userData = new Bundle();
		userData.putString("URL", bookUrl);
		// the provider document the account service answers with
		userData.putString("provider", "{\"id\": \"radicale\", \"name\": \"Radicale\", \"domains\": [], \"services\": [{\"service-type\": \"draterix\", "
			+ "\"name\": \"Contacts\", \"uri\": \"" + bookUrl + "\"}]}");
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


	private Cursor photoRow()
	{
		Cursor c = context.getContentResolver().query(Data.CONTENT_URI, new String[] { Data.SYNC2, Data.SYNC3, Photo.PHOTO },
			Data.MIMETYPE + "=?", new String[] { Photo.CONTENT_ITEM_TYPE }, null);
		assertTrue("no photo row", c.moveToFirst());
		return c;
	}


	@Test
	public void photoIsFetchedAfterContactSync() throws Exception
	{
		// the contact sync, as the sync framework starts it
		SyncResult result = SyncFramework.sync(SyncFramework.bind(MasterSyncService.class), context.getString(R.string.addressbooks_authority), account,
			new Bundle());
		assertTrue(result.toString(), !result.hasError());

		String url = "http://127.0.0.1:" + photoServer.getAddress().getPort() + "/anna.jpg";
		Cursor row = photoRow();
		assertEquals(url, row.getString(0));
		assertEquals(1, row.getInt(1));
		row.close();

		// now the photo is there
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		photo = jpeg.toByteArray();

		// the contact sync has started the photo sync
		Intent started;
		do
		{
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertNotNull("photo sync not started", started);
		}
		while (!PhotoSyncService.class.getName().equals(started.getComponent().getClassName()));
		ServiceController<PhotoSyncService> service = Robolectric.buildService(PhotoSyncService.class, started).create().startCommand(0, 1);
		// it runs on its own thread and stops itself when done; the main looper keeps running meanwhile
		long deadline = System.currentTimeMillis() + 60000;
		while (!shadowOf(service.get()).isStoppedBySelf())
		{
			assertTrue("photo sync did not finish", System.currentTimeMillis() < deadline);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}

		// the photo row holds the image now, its digest taken
		row = photoRow();
		Bitmap bitmap = BitmapFactory.decodeByteArray(row.getBlob(2), 0, row.getBlob(2).length);
		assertEquals(40, bitmap.getWidth());
		assertEquals(30, bitmap.getHeight());
		assertEquals(url, row.getString(0));
		assertEquals(0, row.getInt(1));
		row.close();
	}
}
