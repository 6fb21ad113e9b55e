/*
 * Binds a service in the constructor and lets callers wait for its binder: the ServiceConnection
 * callbacks store the binder and open a one-shot latch, awaitResult waits on that latch and
 * converts the binder, and release unbinds. Whenever the constructor bound, release is needed to
 * end the binding.
 */
package binding;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ipc.BinderConverter;
import ipc.TimedFuture;
import remote.SyncServiceException;

/**
 * Binds a service and hands out its interface once it is connected. {@link #release()} unbinds it again.
 */
public final class ServiceBinder<T> implements TimedFuture<T>
{
	private final Context context;
	private final Intent intent;
	private final BinderConverter<T> converter;
	private final CountDownLatch connected = new CountDownLatch(1);
	private final boolean bound;
	/**
	 * Volatile because the connection callbacks and awaitResult may run on different threads; null
	 * again after a disconnect.
	 */
	private volatile IBinder binder;

	private final ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			binder = service;
			connected.countDown();
		}


		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			binder = null;
		}
	};


	public ServiceBinder(Context context, Intent intent, BinderConverter<T> converter)
	{
		this.context = context;
		this.intent = intent;
		this.converter = converter;
		// only bind if there is a service that answers the intent
		bound = context.getPackageManager().resolveService(intent, 0) != null && context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}


	@Override
	public T awaitResult(long timeout) throws InterruptedException, TimeoutException, SyncServiceException
	{
		if (!bound)
		{
			throw new SyncServiceException("no service answers " + intent.getAction());
		}
		// The latch opens only once, so after a disconnect this returns at once and the null check
		// below reports the lost service.
		if (!connected.await(timeout, TimeUnit.MILLISECONDS))
		{
			throw new TimeoutException("service " + intent.getAction() + " did not connect within " + timeout + " ms");
		}
		IBinder service = binder;
		if (service == null)
		{
			throw new SyncServiceException("service " + intent.getAction() + " disconnected");
		}
		return converter.fromBinder(service);
	}


	@Override
	public void release()
	{
		// Unbinding is only valid when bindService succeeded in the constructor.
		if (bound)
		{
			context.unbindService(connection);
		}
	}
}
