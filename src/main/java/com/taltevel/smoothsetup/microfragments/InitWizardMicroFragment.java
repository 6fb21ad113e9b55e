/*
 * Forms the setup's first step, a loading screen that binds this app's wizard service, asks its
 * binder for the wizard's first step for the intent that started the setup, and moves on to that
 * step. The outer class carries the service action and the intent across a Parcel and hands them
 * to its fragment through b0. The fragment reads them back from its environment when it starts.
 * Binding follows onStart and onStop, and mBound keeps unbindService from running twice once the
 * wizard has arrived.
 */
package com.taltevel.smoothsetup.microfragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.taltevel.auerswald.R;
import com.taltevel.smoothsetup.services.delegating.DelegatingWizardService;

import org.dmfs.android.microfragments.FragmentEnvironment;
import org.dmfs.android.microfragments.MicroFragment;
import org.dmfs.android.microfragments.MicroFragmentEnvironment;
import org.dmfs.android.microfragments.MicroFragmentHost;
import org.dmfs.android.microfragments.transitions.ForwardResetTransition;
import org.dmfs.android.microfragments.transitions.XFaded;

/**
 * The first step of the setup: it binds the wizard service (the service that answers the action given) and goes on
 * to the first step of the wizard the service hands out. The intent that started the setup goes to the wizard.
 */
public final class InitWizardMicroFragment implements MicroFragment<InitWizardMicroFragment.Params>
{
    private final String mWizardService;
    private final Intent mIntent;


    public InitWizardMicroFragment(String wizardService, Intent intent)
    {
        mWizardService = wizardService;
        mIntent = intent;
    }


    @Override
    public Fragment B(Context context, MicroFragmentHost host)
    {
        return new InitWizardFragment();
    }


    @Override
    public String S(Context context)
    {
        return context.getString(R.string.smoothsetup_wizard_title_loading);
    }


    @Override
    public boolean W()
    {
        return true;
    }


    @Override
    public Params b0()
    {
        return new Params()
        {
            @Override
            public String wizardService()
            {
                return mWizardService;
            }


            @Override
            public Intent intent()
            {
                return mIntent;
            }
        };
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must match the read order in CREATOR: the action string first, then the
        // intent.
        dest.writeString(mWizardService);
        dest.writeParcelable(mIntent, flags);
    }


    public final static Creator<InitWizardMicroFragment> CREATOR = new Creator<InitWizardMicroFragment>()
    {
        @Override
        public InitWizardMicroFragment createFromParcel(Parcel source)
        {
            // The Intent class loader lets readParcelable rebuild the intent, and Java evaluates
            // arguments left to right, so the string is read before the intent.
            return new InitWizardMicroFragment(source.readString(), source.readParcelable(Intent.class.getClassLoader()));
        }


        @Override
        public InitWizardMicroFragment[] newArray(int size)
        {
            return new InitWizardMicroFragment[size];
        }
    };


    /**
     * Shows progress while the wizard service is bound.
     */
    public static final class InitWizardFragment extends Fragment implements ServiceConnection
    {
        private MicroFragmentEnvironment<Params> mEnvironment;
        /**
         * True only while a bindService call has succeeded and no matching unbindService has run
         * yet.
         */
        private boolean mBound;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            return inflater.inflate(R.layout.smoothsetup_fragment_loading, container, false);
        }


        @Override
        public void onStart()
        {
            super.onStart();
            mEnvironment = new FragmentEnvironment<>(this);
            // The action selects the service and setPackage limits resolution to this app's
            // package, so only a service of this app can answer.
            Intent serviceIntent = new Intent(mEnvironment.D().b0().wizardService()).setPackage(getActivity().getPackageName());
            // BIND_AUTO_CREATE starts the service when needed; a false result leaves mBound false,
            // so onStop skips the unbind.
            mBound = getActivity().bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        }


        @Override
        public void onStop()
        {
            // Stopping before the service connects drops the pending binding; the next onStart
            // binds again from scratch.
            unbind();
            super.onStop();
        }


        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast holds only for a binder from the same process, since the wizard service
            // returns a local Binder subclass.
            MicroFragment<?> wizard = ((DelegatingWizardService.WizardBinder) service).wizard(mEnvironment.D().b0().intent());
            Context context = getActivity();
            // Unbinding here clears mBound, so the onStop that follows when this fragment is
            // replaced does not unbind a second time.
            unbind();
            // Passes a faded forward-reset transition to the wizard's first step to i0 on what
            // mEnvironment.e() returns.
            mEnvironment.e().i0(context, new XFaded(new ForwardResetTransition<>(wizard)));
        }


        /**
         * Nothing to do here, because the binding is dropped as soon as the first connection
         * delivers the wizard.
         */
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }


        private void unbind()
        {
            if (mBound)
            {
                mBound = false;
                getActivity().unbindService(this);
            }
        }
    }


    /**
     * The wizard service to bind and the intent that started the setup.
     */
    public interface Params
    {
        String wizardService();

        Intent intent();
    }
}
