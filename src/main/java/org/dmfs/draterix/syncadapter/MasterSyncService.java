/*
 * Android service that exposes one shared SyncAdapter to the sync framework. onCreate builds the
 * adapter once under a lock, and onBind returns its binder. This relies on the framework calling
 * onCreate before onBind.
 */
package org.dmfs.draterix.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.draterix.sync.SyncAdapter;

public class MasterSyncService extends Service
{
    /**
     * Static, so every instance of the service shares one adapter, created from the application
     * context.
     */
    private static SyncAdapter syncAdapter = null;
    private static final Object lock = new Object();

    @Override
    public IBinder onBind(Intent intent)
    {
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate()
    {
        // The lock makes sure only one adapter is ever created, even if onCreate runs
        // concurrently.
        synchronized (lock)
        {
            if (syncAdapter == null)
            {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }
}
