/*
 * Forwards the boolean extra of local broadcasts with one action to a receiver, on a background
 * executor. The constructor registers the receiver and reset unregisters it. getCage wraps a new
 * intent for the same action in a BooleanCage.
 */
package listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.dmfs.android.microfragments.utils.BooleanCage;
import org.dmfs.pigeonpost.Cage;

import broadcast.LocalBroadcaster;
import ui.contract.CagedSource;
import threading.Threads;

public final class BooleanExtraListener implements CagedSource<Boolean>
{
    private final Context context;
    private final String action;
    private final BroadcastReceiver receiver;


    public BooleanExtraListener(Context context, String action, Receiver<Boolean> listener)
    {
        this.context = context;
        this.action = action;
        receiver = new ExtraReceiver(listener);
        // Delivery starts as soon as the object is constructed, and reset must be called to stop
        // it.
        LocalBroadcaster.getInstance(context).register(receiver, new IntentFilter(action));
    }


    @Override
    public Cage<Boolean> getCage()
    {
        return new BooleanCage(new Intent(action));
    }


    @Override
    public void reset()
    {
        LocalBroadcaster.getInstance(context).unregister(receiver);
    }

    private static class ExtraReceiver extends BroadcastReceiver
    {
        private final Receiver<Boolean> listener;


        private ExtraReceiver(Receiver<Boolean> listener)
        {
            this.listener = listener;
        }


        @Override
        public void onReceive(Context context, final Intent intent)
        {
            // The listener runs on Threads.executor, not on the thread that delivered the
            // broadcast.
            Threads.executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // A broadcast without this extra is passed on as false.
                    listener.accept(intent.getBooleanExtra("org.dmfs.pigeonpost.DATA", false));
                }
            });
        }
    }
}
