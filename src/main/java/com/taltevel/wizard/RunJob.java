/*
 * A wizard step factory that hands its JobInfo, the wizard value and the next factory to a
 * JobMicroFragment. RunJob and RunJobBox hold the same two fields. The box parcels the JobInfo and
 * the next factory's own box, and value rebuilds an equal RunJob, so a chain of steps can be saved
 * and restored.
 */
package com.taltevel.wizard;

import android.app.job.JobInfo;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.taltevel.wizard.fragments.JobMicroFragment;

import org.dmfs.android.microfragments.MicroFragment;
import org.dmfs.android.microwizard.box.Box;
import org.dmfs.parcel.ParcelableBox;

import app.ui.microfragment.MicroFragmentFactory;

/**
 * A wizard step that schedules the given job and goes on with the next step.
 */
public final class RunJob<T extends Parcelable> implements MicroFragmentFactory<T>
{
    private final JobInfo mJobInfo;
    private final MicroFragmentFactory<T> mNext;


    public RunJob(JobInfo jobInfo, MicroFragmentFactory<T> next)
    {
        mJobInfo = jobInfo;
        mNext = next;
    }


    @Override
    public MicroFragment<?> createFragment(Context context, T value)
    {
        // Nothing is scheduled here; the JobInfo and value are only passed on to the micro
        // fragment.
        return new JobMicroFragment<>(mJobInfo, value, mNext);
    }


    @Override
    public Box<MicroFragmentFactory<T>> boxed()
    {
        // The next factory is kept as a factory here and only boxed when the box is written to a
        // Parcel.
        return new RunJobBox<>(mJobInfo, mNext);
    }


    public final static class RunJobBox<T extends Parcelable> implements Box<MicroFragmentFactory<T>>
    {
        private final JobInfo mJobInfo;
        private final MicroFragmentFactory<T> mNext;


        RunJobBox(JobInfo jobInfo, MicroFragmentFactory<T> next)
        {
            mJobInfo = jobInfo;
            mNext = next;
        }


        @Override
        public MicroFragmentFactory<T> value()
        {
            return new RunJob<>(mJobInfo, mNext);
        }


        @Override
        public int describeContents()
        {
            return 0;
        }


        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeParcelable(mJobInfo, flags);
            // The write order, JobInfo then the boxed next factory, must match createFromParcel.
            dest.writeParcelable(mNext.boxed(), flags);
        }


        public final static Creator<RunJobBox<?>> CREATOR = new Creator<RunJobBox<?>>()
        {
            @Override
            public RunJobBox<?> createFromParcel(Parcel source)
            {
                // JobInfo is read with its own class loader; the next factory comes back through
                // ParcelableBox, typed with Parcelable because the parcel does not record T.
                return new RunJobBox<>(source.<JobInfo>readParcelable(JobInfo.class.getClassLoader()),
                        new ParcelableBox<MicroFragmentFactory<Parcelable>>(source).value());
            }


            @Override
            public RunJobBox<?>[] newArray(int size)
            {
                return new RunJobBox<?>[size];
            }
        };
    }
}
