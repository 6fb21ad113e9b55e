package testutil;

import android.accounts.Account;
import android.app.Service;
import android.content.Intent;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;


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
