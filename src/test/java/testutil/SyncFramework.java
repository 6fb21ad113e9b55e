package testutil;

import android.accounts.Account;
import android.app.Service;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;


/**
 * Does the sync framework's part: starts a sync on a sync adapter's binder (as returned by its sync service) and waits until the adapter reports
 * the sync finished.
 */
public final class SyncFramework
{
	private SyncFramework()
	{
	}


	/**
	 * Binds a sync service as the sync framework does, in a fresh process: a service that keeps its adapter in a static field makes it anew.
	 */
	public static IBinder bind(Class<? extends Service> service) throws Exception
	{
		try
		{
			Field adapter = service.getDeclaredField("syncAdapter");
			adapter.setAccessible(true);
			adapter.set(null, null);
		}
		catch (NoSuchFieldException e)
		{
			// the service makes its adapter per instance
		}
		return Robolectric.buildService(service).create().get().onBind(new Intent("android.content.SyncAdapter"));
	}


	/**
	 * Registers the app's sync adapters as Android does from the manifest: each service that answers android.content.SyncAdapter, for the
	 * authority and account type its meta-data names.
	 */
	public static void registerAdapters(Context context) throws Exception
	{
		PackageManager packageManager = context.getPackageManager();
		List<SyncAdapterType> types = new ArrayList<SyncAdapterType>();
		for (ResolveInfo service : packageManager.queryIntentServices(new Intent("android.content.SyncAdapter").setPackage(context.getPackageName()),
			PackageManager.GET_META_DATA))
		{
			XmlResourceParser xml = service.serviceInfo.loadXmlMetaData(packageManager, "android.content.SyncAdapter");
			while (xml.next() != XmlPullParser.START_TAG)
			{
			}
			types.add(new SyncAdapterType(attribute(context, xml, "contentAuthority"), attribute(context, xml, "accountType"), true, true));
		}
		ShadowContentResolver.setSyncAdapterTypes(types.toArray(new SyncAdapterType[0]));
	}


	private static String attribute(Context context, XmlResourceParser xml, String name)
	{
		String android = "http://schemas.android.com/apk/res/android";
		int string = xml.getAttributeResourceValue(android, name, 0);
		return string == 0 ? xml.getAttributeValue(android, name) : context.getString(string);
	}


	public static SyncResult sync(IBinder binder, String authority, Account account, Bundle extras) throws Exception
	{
		SyncResult result = start(binder, authority, account, extras);
		// the adapter's previous sync thread may not have ended yet: the sync manager tries again later
		while (result.syncAlreadyInProgress)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
			result = start(binder, authority, account, extras);
		}
		return result;
	}


	private static SyncResult start(IBinder binder, String authority, Account account, Bundle extras) throws Exception
	{
		final CountDownLatch finished = new CountDownLatch(1);
		final SyncResult[] result = new SyncResult[1];
		// the sync manager calls as the system
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub()
		{
			@Override
			public void sendHeartbeat()
			{
			}


			@Override
			public void onFinished(SyncResult syncResult)
			{
				result[0] = syncResult;
				finished.countDown();
			}
		}, authority, account, extras);
		ShadowBinder.reset();

		// the sync runs on the adapter's own thread; keep the main looper going meanwhile
		long deadline = System.currentTimeMillis() + 120000;
		while (!finished.await(50, TimeUnit.MILLISECONDS))
		{
			ShadowLooper.idleMainLooper();
			if (System.currentTimeMillis() > deadline)
			{
				throw new AssertionError("sync did not finish");
			}
		}
		return result[0];
	}
}
