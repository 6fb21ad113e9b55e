/*
 * Builds the setup wizard. It first requests the calendar and contacts read and write permissions,
 * then runs a job for AccountUpdateService with job id 1, any network and no charging requirement,
 * and ends with a completion message. The wizard is created for an Acct, an account whose type and
 * descriptor values are empty or come from fd.b_2.a() and if_.a_2.m(), which stores nothing when
 * parcelled, and which serves as its own Box and r6.a_2.
 */
package com.taltevel.auerswald;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.taltevel.smoothsetup.model.Account;
import com.taltevel.smoothsetup.services.delegating.DelegatingWizardService;
import com.taltevel.smoothsetup.wizard.Congratulations;
import com.taltevel.smoothsetup.wizard.RequestPermissions;
import com.taltevel.wizard.RunJob;

import g2.e_2;

import java.util.Iterator;

import nb.g_2;

import org.dmfs.android.microfragments.MicroFragment;
import org.dmfs.android.microwizard.box.Box;

import p2.d_2;

@TargetApi(24)
public final class SetupService extends DelegatingWizardService
{
    public SetupService()
    {
        // The superclass receives a factory whose wizards are built by createWizard.
        super(SetupService::createWizardFactory);
    }


    private static d_2 createWizardFactory() {
        return (applicationContext, intent) -> createWizard(applicationContext, intent);
    }


    private static MicroFragment createWizard(Context context, Intent intent)
    {
        // The steps nest from the outside in, so the job runs only inside the permission step and
        // the congratulation is shown inside the job step.
        return
            new RequestPermissions<>(
                new fc.a_2<>(new String[] { Manifest.permission.READ_CALENDAR,
                    Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS }),
                new RunJob<>(
                    new JobInfo.Builder(1,
                            new ComponentName(context, AccountUpdateService.class))
                        .setRequiresCharging(false).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .build(),
                    new Congratulations(R.string.smoothsetup_message_setup_completed)
                )
            ).createFragment(context, new Acct());
    }


    private final static class Acct implements Account, r6.a_2<Account>, Box<Account>
    {
        @Override
        public int describeContents()
        {
            return 0;
        }


        /**
         * Nothing is written, so CREATOR has nothing to read back.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
        }


        @Override
        public String getAccountType()
        {
            return "";
        }


        @Override
        public g2.d_2 getDescriptor()
        {
            // Every call returns a new descriptor with empty name, empty array and empty string.
            return new g2.d_2() {
                @Override
                public String i()
                {
                    return "";
                }


                @Override
                public String[] j()
                {
                    return new String[0];
                }


                @Override
                public Iterator<e_2> l()
                {
                    return fd.b_2.a();
                }


                @Override
                public Iterator<g_2> m()
                {
                    return fd.b_2.a();
                }


                @Override
                public if_.a_2 n()
                {
                    return if_.a_2.m();
                }


                @Override
                public String name()
                {
                    return "";
                }
            };
        }


        @Override
        public Box<Account> m()
        {
            // The instance boxes itself, so unboxing with value() returns the same object.
            return this;
        }


        @Override
        public Account value()
        {
            return this;
        }


        /**
         * Ignores the parcel and returns a new Acct, which matches the empty writeToParcel.
         */
        public final static Parcelable.Creator<Acct> CREATOR = new Parcelable.Creator<Acct>()
        {
            @Override
            public Acct createFromParcel(Parcel source)
            {
                return new Acct();
            }


            @Override
            public Acct[] newArray(int size)
            {
                return new Acct[size];
            }
        };
    }
}
