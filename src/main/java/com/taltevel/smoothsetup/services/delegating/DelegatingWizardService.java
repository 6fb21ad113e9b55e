package com.taltevel.smoothsetup.services.delegating;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.dmfs.android.microfragments.MicroFragment;

import holder.ValueHolder;

import p2.d_2;

/**
 * A service that hands out the wizard of the app. The wizard comes from the factory supplied by the subclass; callers
 * bind the service and ask the {@link WizardBinder} for the wizard's first step.
 */
public abstract class DelegatingWizardService extends Service
{
    private final ValueHolder<d_2> mWizardFactory;


    protected DelegatingWizardService(ValueHolder<d_2> wizardFactory)
    {
        mWizardFactory = wizardFactory;
    }


    @Override
    public final IBinder onBind(Intent intent)
    {
        return new WizardBinder();
    }


    /**
     * The binder of the wizard service. It is handed to callers in this process only.
     */
    public final class WizardBinder extends Binder
    {
        /**
         * The first step of the wizard for the given intent.
         */
        public MicroFragment<?> wizard(Intent intent)
        {
            return mWizardFactory.value().a(getApplicationContext(), intent);
        }
    }
}
