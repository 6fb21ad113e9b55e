package ipc.binder;

import android.os.Binder;
import ipc.BinderOwner;

/**
 * Binder handed out by a service; the constructor argument is not kept.
 */
public class ServiceBinder extends Binder
{
	/**
	 * The argument is not stored; the binder keeps no state from it.
	 */
	public ServiceBinder(final BinderOwner eventWriter)
	{
		super();
	}
}
