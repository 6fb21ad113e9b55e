package org.dmfs.android.provider.addressbooks;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Basic service that connects the AddressbookSyncAdapter with the Android sync framework.
 */
public class AddressbookSyncService extends Service
{
    // the static object to use to sync the provider.
    private static AddressBookSyncAdapter syncAdapter = null;

    // static object to use a synchronization lock
    private static final Object lock = new Object();


    /**
     * Null until some instance's onCreate has run.
     */
    protected AddressBookSyncAdapter getSyncAdapter()
    {
        return syncAdapter;
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        return syncAdapter.getSyncAdapterBinder();
    }


    @Override
    public void onCreate()
    {
        // Static and created once per process under the lock, so all instances share one adapter.
        // It is built on the application context rather than on the service.
        synchronized (lock)
        {
            if (syncAdapter == null)
            {
                syncAdapter = new AddressBookSyncAdapter(getApplicationContext(), true);
            }
        }
    }

}
