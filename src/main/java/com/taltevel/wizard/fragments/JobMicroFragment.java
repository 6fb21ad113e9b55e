/*
 * Schedules a job with the system JobScheduler and then hands control to a following wizard step.
 * The outer class holds the JobInfo, a parcelable payload and a factory for the next step. It
 * exposes them through an anonymous JobStep and parcels all three in a fixed order that CREATOR
 * reads back. In a1 the nested fragment gets that step through its environment, schedules the job,
 * and then posts a transition to the fragment the factory builds from the payload.
 */
package com.taltevel.wizard.fragments;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.taltevel.auerswald.R;

import org.dmfs.android.microfragments.FragmentEnvironment;
import org.dmfs.android.microfragments.MicroFragment;
import org.dmfs.android.microfragments.MicroFragmentEnvironment;
import org.dmfs.android.microfragments.MicroFragmentHost;
import org.dmfs.android.microfragments.transitions.ForwardResetTransition;
import org.dmfs.android.microfragments.transitions.XFaded;

import app.ui.microfragment.MicroFragmentFactory;

import org.dmfs.parcel.ParcelableBox;

/**
 * A {@link MicroFragment} that schedules a {@link JobInfo} and then proceeds with the next microFragment supplied.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class JobMicroFragment<T extends Parcelable> implements MicroFragment<JobMicroFragment.JobStep<T>>
{
    /**
     * Job passed to JobScheduler.schedule, and the first value written to the parcel.
     */
    private final JobInfo jobInfo;
    /**
     * Value handed to the factory when the next fragment is built.
     */
    private final T payload;
    /**
     * Factory for the following step; it must offer boxed() so it can be parceled.
     */
    private final MicroFragmentFactory<T> nextStep;


    public JobMicroFragment(JobInfo jobInfo, T payload, MicroFragmentFactory<T> nextStep)
    {
        this.jobInfo = jobInfo;
        this.payload = payload;
        this.nextStep = nextStep;
    }


    @Override
    public Fragment B(Context context, MicroFragmentHost host)
    {
        // Builds a fresh fragment on each call; the fragment keeps no reference to this object and
        // gets its data through its environment.
        return new JobScheduleFragment();
    }


    @Override
    public String S(Context context)
    {
        // The title comes from the shared loading string resource.
        return context.getString(R.string.smoothsetup_wizard_title_loading);
    }


    @Override
    public boolean W()
    {
        return true;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    @Override
    public JobStep<T> b0()
    {
        // New anonymous step on each call, returning the three constructor values unchanged.
        return new JobStep<T>()
        {
            @Override
            public T getValue()
            {
                return payload;
            }


            @Override
            public JobInfo getJobInfo()
            {
                return jobInfo;
            }


            @Override
            public MicroFragmentFactory<T> next()
            {
                return nextStep;
            }
        };
    }


    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // Order matters: job, payload, then the boxed factory, the same order CREATOR reads them
        // in.
        parcel.writeParcelable(jobInfo, flags);
        parcel.writeParcelable(payload, flags);
        parcel.writeParcelable(nextStep.boxed(), flags);
    }


    public final static Creator<JobMicroFragment> CREATOR = new Creator<JobMicroFragment>()
    {
        @Override
        public JobMicroFragment createFromParcel(Parcel parcel)
        {
            // Reads the three values back in write order; the raw type drops T, so the payload
            // type goes unchecked here.
            return new JobMicroFragment(
                    parcel.readParcelable(getClass().getClassLoader()),
                    parcel.readParcelable(getClass().getClassLoader()),
                    new ParcelableBox<MicroFragmentFactory>(parcel).value()
            );
        }


        @Override
        public JobMicroFragment[] newArray(int size)
        {
            return new JobMicroFragment[size];
        }
    };


    public static final class JobScheduleFragment extends Fragment
    {
        @Override
        public void F0(Bundle savedInstanceState)
        {
            super.F0(savedInstanceState);
        }


        @Override
        public void a1()
        {
            super.a1();
            // A new environment is made on every a1 call, so the job is scheduled again each time;
            // per JobScheduler, a job with the same id replaces the pending one.
            MicroFragmentEnvironment<JobStep> fragmentEnvironment = new FragmentEnvironment<>(this);

            // enqueue the job
            JobScheduler scheduler = (JobScheduler) w().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.schedule(
                    fragmentEnvironment.D().b0().getJobInfo()
            );

            // Posted rather than run inline, so the transition runs only after a1 and its super
            // call have returned.
            new Handler().post(() -> showNextFragment(fragmentEnvironment));
        }


        private void showNextFragment(MicroFragmentEnvironment<JobStep> fragmentEnvironment)
        {
            // Asks the step's factory for the next fragment from the payload, wraps it in a faded
            // forward-reset transition, and passes it with w() to the environment.
            fragmentEnvironment
                    .e()
                    .i0(w(), new XFaded(new ForwardResetTransition<>(
                            fragmentEnvironment.D().b0().next().createFragment(w(), fragmentEnvironment.D().b0().getValue())))
                    );
        }
    }


    /**
     * Read-only view of the data a JobMicroFragment carries, as returned by b0.
     */
    protected interface JobStep<T extends Parcelable>
    {
        T getValue();

        JobInfo getJobInfo();

        MicroFragmentFactory<T> next();
    }
}
