package app.discovery;

import android.os.Binder;


/**
 * The binder of the discovery service: hands the service itself to clients in the same process.
 */
public abstract class DiscoveryBinder extends Binder
{
	public abstract Discoverer getService();
}
