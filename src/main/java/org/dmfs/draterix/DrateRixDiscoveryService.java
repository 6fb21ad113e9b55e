/*
 * Returns the same ServiceBinder, built with this service as its BinderOwner, to every client that
 * binds.
 */
package org.dmfs.draterix;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ipc.BinderOwner;
import ipc.binder.ServiceBinder;

public class DrateRixDiscoveryService extends Service implements BinderOwner
{
	ServiceBinder binder = new ServiceBinder(this);

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
}
