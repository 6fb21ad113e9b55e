// Stands in for the pigeon post library's dovecote for Serializable data: receives what is posted to its cage (a
// local broadcast to an action of its own name) and hands it to the receiver, on the main thread. reset() stops it.
package cages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.Serializable;

import broadcast.LocalBroadcaster;

import org.dmfs.pigeonpost.Cage;
import org.dmfs.pigeonpost.localbroadcast.SerializableCage;

import ui.contract.CagedSource;

public final class StateCage<T extends Serializable> implements CagedSource<T>
{
	private final Context context;
	private final String action;
	private final BroadcastReceiver receiver;


	public StateCage(Context context, String name, final Receiver<T> listener)
	{
		this.context = context.getApplicationContext();
		this.action = "org.dmfs.pigeonpost." + context.getPackageName() + "." + name;
		this.receiver = new BroadcastReceiver()
		{
			@SuppressWarnings("unchecked")
			@Override
			public void onReceive(Context context, Intent intent)
			{
				listener.accept((T) intent.getSerializableExtra("org.dmfs.pigeonpost.DATA"));
			}
		};
		LocalBroadcaster.getInstance(this.context).register(receiver, new IntentFilter(action));
	}


	@Override
	public Cage<T> getCage()
	{
		return new SerializableCage<T>(new Intent(action));
	}


	@Override
	public void reset()
	{
		LocalBroadcaster.getInstance(context).unregister(receiver);
	}
}
