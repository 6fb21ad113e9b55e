package com.taltevel.smoothsetup.services.delegating;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;

import accountinfo.AttendeeWriter;

/**
 * A service that lists the providers accounts can be set up with (action com.taltevel.action.PROVIDER_SERVICE). The
 * providers come from the source the subclass supplies. It is bound within the app's own process.
 */
public abstract class DelegatingProviderService extends Service
{
    /**
     * Gives the providers for a context.
     */
    public interface ProviderSource
    {
        Iterable<AttendeeWriter> providers(Context context) throws IOException;
    }


    private final ProviderSource mSource;


    protected DelegatingProviderService(ProviderSource source)
    {
        mSource = source;
    }


    @Override
    public final IBinder onBind(Intent intent)
    {
        return new ProviderBinder();
    }


    /**
     * The binder of the provider service.
     */
    public final class ProviderBinder extends Binder
    {
        /**
         * The providers. Blocks, so it must not be called on the main thread.
         */
        public Iterable<AttendeeWriter> providers() throws IOException
        {
            return mSource.providers(getApplicationContext());
        }
    }
}
